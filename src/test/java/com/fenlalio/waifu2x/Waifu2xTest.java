/*
 * Runs both upload APIs as plain JUnit tests, with no Robolectric. The static library.Waifu2x
 * posts to the host in the waifu2x.host property, and its links are checked by name and fetched.
 * library.waifu2x.Waifu2x is pointed, before any test runs, at a MockWebServer whose queued
 * replies script each exchange. Its tests check the order of requests: one upload, then polls of
 * the show page for the hash until a page links both images. If no page ever links them, the call
 * must give up with an IOException.
 */
package com.fenlalio.waifu2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlalio.waifu2x.library.waifu2x.Waifu2x;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The upload APIs without Android: the older static one against the stand-in server. */
public class Waifu2xTest {
    private static final String STAND_IN = System.getProperty("waifu2x.host");
    /** library.waifu2x.Waifu2x reads its host once; here it is a scripted server. */
    private static MockWebServer scripted;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void pointTheNewerApiAtAScriptedServer() throws Exception {
        scripted = new MockWebServer();
        scripted.start();
        // Set just before the class is initialised, so the scripted server's URL is the value it
        // takes.
        System.setProperty("waifu2x.host", scripted.url("/").toString());
        // Class.forName initialises the class now, while the property points at the scripted
        // server.
        Class.forName(Waifu2x.class.getName());
        // Restored at once so that the static API, which reads the property when it uploads, keeps
        // using the host given to the build.
        System.setProperty("waifu2x.host", STAND_IN);
    }

    @AfterClass
    public static void stop() throws IOException {
        scripted.shutdown();
    }

    @Test
    public void theOlderStaticUploadHandsBackBothLinks() throws Exception {
        File file = folder.newFile("older.png");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", file);
        final String[] links = new String[2];
        com.fenlalio.waifu2x.library.Waifu2x.upload(file.getPath(),
                new com.fenlalio.waifu2x.library.Waifu2x.OnUploadFinishCallback() {
                    @Override
                    public void onSuccess(String jpgUrl, String pngUrl, Response response) {
                        links[0] = jpgUrl;
                        links[1] = pngUrl;
                    }

                    @Override
                    public void onFailure(String msg) {
                        fail(msg);
                    }
                });
        // The name is 40 hex digits plus "_s0_n1", so the static API must have sent scale 0 and
        // denoise 1.
        assertTrue(links[0], links[0].matches(STAND_IN + "/outfiles/[0-9a-f]{40}_s0_n1\\.jpg"));
        // The PNG link must equal the JPEG link with only the extension swapped.
        assertEquals(links[0].replace(".jpg", ".png"), links[1]);
        // The PNG link is fetched too, so it must point at a file that really exists.
        assertTrue(AppDriver.fetch(links[1]).length > 0);
    }

    @Test
    public void theNewerApiPollsTheShowPageForTheHashInTheReplysScript() throws Exception {
        // The first reply hides the hash in a script that joins "/outfiles/", "abc_s2_n2" and
        // ".jpg"; the API must pull "abc_s2_n2" out of it.
        scripted.enqueue(new MockResponse().setBody("<script>\nvar jpg = \"/outfiles/\" + \"abc_s2_n2\" + \".jpg\";\n</script>"));
        // The first poll gets a page with no links, so the API must poll again; the second poll's
        // page links both files.
        scripted.enqueue(new MockResponse().setBody("<p>processing</p>"));
        scripted.enqueue(new MockResponse().setBody("<a href=\"/outfiles/abc_s2_n2.jpg\">\n<a href=\"/outfiles/abc_s2_n2.png\">"));
        final String[] links = new String[2];
        new Waifu2x(folder.newFile("image.png").getPath()).upload(new Waifu2x.OnUploadFinishCallback() {
            @Override
            public void onSuccess(String urlJPEG, String urlPNG, Response response) {
                links[0] = urlJPEG;
                links[1] = urlPNG;
            }

            @Override
            public void onFailure(String error) {
                fail(error);
            }
        });
        // Three requests in this order: the upload and then two polls of the same show URL.
        assertEquals("/Home/upload", scripted.takeRequest().getPath());
        assertEquals("/Home/show?hash=abc_s2_n2", scripted.takeRequest().getPath());
        assertEquals("/Home/show?hash=abc_s2_n2", scripted.takeRequest().getPath());
        // url("/") already ends in a slash, so the expected links keep a doubled slash; the API
        // appends "/outfiles/..." as it stands.
        assertEquals(scripted.url("/") + "/outfiles/abc_s2_n2.jpg", links[0]);
        assertEquals(scripted.url("/") + "/outfiles/abc_s2_n2.png", links[1]);
    }

    /**
     * The timeout caps the run in case the polls wait between tries or a takeRequest below finds
     * fewer requests than expected.
     */
    @Test(timeout = 120000)
    public void theNewerApiGivesUpWhenTheShowPageNeverLinks() throws Exception {
        scripted.enqueue(new MockResponse().setBody("<script>var jpg = \"/outfiles/\" + \"never\" + \".jpg\";</script>"));
        // Thirty link-less replies, alternating 500 and 200, so both a failed poll and an empty
        // page must count as a try.
        for (int i = 0; i < 30; i++) {
            scripted.enqueue(new MockResponse().setResponseCode(i % 2 == 0 ? 500 : 200).setBody("<p>processing</p>"));
        }
        try {
            new Waifu2x(folder.newFile("never.png").getPath()).upload(new Waifu2x.OnUploadFinishCallback() {
                @Override
                public void onSuccess(String urlJPEG, String urlPNG, Response response) {
                    fail(urlJPEG);
                }

                @Override
                public void onFailure(String error) {
                    fail(error);
                }
            });
            // Reached only if upload returns without throwing; both callbacks also fail the test,
            // so the only pass is an IOException naming the show URL.
            fail("no image link ever came");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Home/show?hash=never"));
        }
        // Takes the 31 recorded requests, one upload and thirty polls, so that the shared server's
        // record starts empty for any test that runs after it.
        for (int i = 0; i <= 30; i++) {
            scripted.takeRequest();
        }
    }
}
