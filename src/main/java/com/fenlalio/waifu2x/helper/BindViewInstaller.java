/*
 * Fills BindView fields by reflectively calling the object's public findViewById with each
 * annotation's id; only Activity and View objects are processed.
 */
package com.fenlalio.waifu2x.helper;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BindViewInstaller {
  public static void processBindView(Object object) {
    if (object instanceof Activity || object instanceof View) {
      try {
        Class<?> clazz = object.getClass();
        // Only fields declared in the object's own runtime class are scanned, not those inherited
        // from superclasses.
        Field[] fields = clazz.getDeclaredFields();
        Method findViewById = clazz.getMethod("findViewById", int.class);
        findViewById.setAccessible(true);
        for (Field field : fields) {
          BindView bind = field.getAnnotation(BindView.class);
          if (bind != null) {
            int viewId = bind.value();
            // Caught per field, so one failed lookup or assignment is printed and the remaining
            // fields are still bound.
            try {
              View view = (View) findViewById.invoke(object, viewId);
              field.setAccessible(true);
              field.set(object, view);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
