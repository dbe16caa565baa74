/*
 * Stand-in for the AIDE IDE's log bridge, which exists only inside that IDE (a host program).
 * It lets the app's calls run and does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String debuggerPackageName) {
    }
}
