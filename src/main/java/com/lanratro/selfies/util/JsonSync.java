package com.lanratro.selfies.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies values from a JSONObject into fields annotated with {@link JsonField}.
 */
public class JsonSync {
    public static final String TAG = "Selfies.JsonSync";

    private static JsonSync sInstance;

    private static JsonSync getInstance() {
        if (sInstance == null) {
            sInstance = new JsonSync();
        }
        return sInstance;
    }

    /**
     * Associate annotated object fields with a JSONObject.
     *
     * @param object the destination object
     * @param data a JSON data object
     */
    public static void applyJson(Object object, JSONObject data) throws JSONException {
        // One shared instance is created on first use.
        JsonSync sync = getInstance();
        sync.apply(object, data);
    }

    /**
     * Inspect annotations and copy data fields accordingly. Fields that cannot be set are logged and skipped.
     *
     * @param object the destination object
     * @param data a JSObject
     */
    protected void apply(Object object, JSONObject data) {
        // A failure on one field is logged and leaves that field as it was. The remaining fields
        // are still filled.
        Class<?> syncClass = object.getClass();

        for (Field field : syncClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            JsonField annotation = field.getAnnotation(JsonField.class);
            if (annotation == null) {
                continue;
            }

            String key = annotation.value();
            if (key == null) {
                key = field.getName();
            }

            try {
                // This is needed so that private annotated fields can be written.
                field.setAccessible(true);

                // It would be nice to support arrays and lists in the future if needed.
                Class<?> type = field.getType();
                // Primitive and boxed types are handled the same way. The value is unboxed when it
                // is set into a primitive field.
                if (type.equals(Long.class) || type.equals(long.class)) {
                    field.set(object, data.getLong(key));
                } else if (type.equals(Integer.class) || type.equals(int.class)) {
                    field.set(object, data.getInt(key));
                } else if (type.equals(Double.class) || type.equals(double.class)) {
                    field.set(object, data.getDouble(key));
                } else if (type.equals(Float.class) || type.equals(float.class)) {
                    // JSONObject has no float getter, so the double is narrowed, and some
                    // precision can be lost.
                    field.set(object, (float) data.getDouble(key));
                } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
                    field.set(object, data.getBoolean(key));
                } else {
                    // In all these cases, should verify before doing a basic copy.
                    field.set(object, data.get(key));
                }

            } catch (IllegalAccessException exception) {
                // This also catches the case where a raw value from data.get does not match the
                // field type.
                Log.e(TAG, "Unable to set field " + field.getName(), exception);
            } catch (IllegalArgumentException exception) {
                Log.e(TAG, "Unable to set field " + field.getName(), exception);
            } catch (JSONException exception) {
                // A missing key, or a value that cannot be converted, ends up here.
                Log.e(TAG, "Missing field: " + field.getName() + " at " + key, exception);
            }
        }
    }
}
