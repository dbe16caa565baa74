/*
 * Holds reflection and serialization helpers: a deep copy made by serializing to a byte array and
 * reading back, a debug string of field values and a JSONObject of field values. Both field
 * walkers start at the runtime class and climb through its superclasses, stopping before Object.
 * They read every declared field, including private and static ones, after making it accessible.
 */
package com.fenlalio.waifu2x.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class UniversalUtil {
    /**
     * Every object in the graph must be Serializable; a failure prints the stack trace and returns
     * null.
     */
    public static <T> T cloneObject(T object) {
        ObjectOutputStream writer = null;
        ObjectInputStream reader = null;
        T newObject = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer = new ObjectOutputStream(out);
            writer.writeObject(object);
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            reader = new ObjectInputStream(in);
            newObject = (T) reader.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newObject;
    }

    public static String toString(Object object) {
        StringBuilder info = new StringBuilder();
        info.append('[');
        try {
            Field[] fields;
            // A null object throws inside the try, so after the stack trace the result is "[]".
            Class c = object.getClass();
            while (c != null) {
                if (c == Object.class)
                    break;
                fields = c.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    // Subclass fields come first, e.g. B extends A with y=2 and A with x=1 gives
                    // "[y = 2, x = 1]".
                    info.append(String.format("%s = %s, ", field.getName(), field.get(object)));
                }
                c = c.getSuperclass();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cuts the trailing ", "; with no fields the result is "[]".
        return info.substring(0, Math.max(1, info.length() - 2)) + ']';
    }

    /**
     * Unlike toString, this lets reflection and JSON errors reach the caller.
     */
    public static JSONObject toJSONObject(Object object) throws JSONException, IllegalAccessException {
        Field[] fields = null;
        JSONObject info = new JSONObject();
        Class c = object.getClass();
        while (c != null) {
            // 沿父类逐级查找，到达Object时结束
            if (c == Object.class)
                break;
            fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String name = field.getName();
                Object value = field.get(object);
                // org.json removes a key when given null, so null fields are stored as "" to keep
                // the key.
                if (value == null) {
                    info.put(name, "");
                } else {
                    // A superclass field with the same name as a subclass field is written later,
                    // so the superclass value wins.
                    info.put(name, value);
                }
            }
            c = c.getSuperclass();
        }
        return info;
    }
}
