package com.belritro.xiaobo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belritro.xiaobo.app.MyApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Gives static access to the private SharedPreferences file "lelexiaobo". Every method opens the
 * file by the same name, so the name must stay identical across them to see the same values.
 */
public class PreferenceStore {
    /**
	 * @param key Key of the requested preference
	 * @param defValue Default value to return if there's no previous value
	 * @return The value of the requested preference
	 */
    public static Object getPreference(String key, Object defValue) {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("lelexiaobo",Context.MODE_PRIVATE);
        // The runtime type of defValue picks the getter, and so the type returned, which callers
        // cast directly. A stored value of a different type makes SharedPreferences throw
        // ClassCastException. A null or unsupported default returns null without reading.
        if (defValue instanceof String) {
            return preferences.getString(key, (String) defValue);
        } else  if (defValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defValue);
        } else  if (defValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defValue);
        } else  if (defValue instanceof Float) {
            return preferences.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return preferences.getLong(key, (Long) defValue);
        } else {
            return null;
        }
    }

    /**
     * Set a key/value preference pair
     * @param key Key of preference to be stored
     * @param value Value of preference to be stored
     */
    public static void putPreference(String key, Object value) {
        SharedPreferences.Editor editor = MyApplication.getInstance().getSharedPreferences("lelexiaobo",Context.MODE_PRIVATE).edit();
        // Types without a typed setter are stored as their toString() text, so they read back only
        // as String. A null value throws NullPointerException at the toString() call.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else  if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else  if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else  if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        // Every write goes through EditorApplier, so apply() is used when available.
        EditorApplier.applyEditor(editor);
    }

    /**
	 * Remove a preference from the store
	 * @param key Key of preference to be cleared
	 */
    public static void removePreference(String key) {
        SharedPreferences.Editor editor = MyApplication.getInstance().getSharedPreferences("lelexiaobo",Context.MODE_PRIVATE).edit();
        editor.remove(key);
        EditorApplier.applyEditor(editor);
    }

    /**
	 * @return A map of all set preferences
	 */
	public static Map<String, ?> getAllPreferences() {
        return MyApplication.getInstance().getSharedPreferences("lelexiaobo",Context.MODE_PRIVATE).getAll();
    }

    /**
     * Helper class that writes SharedPreferences changes with apply() when that method
     * can be found by reflection, and falls back to commit() otherwise.
     */
    public static class EditorApplier {
        /**
		 * The apply() method of SharedPreferences.Editor
		 */
        private static final Method applyMethod = lookupApplyMethod();
        /**
		 * Get the apply() method of SharedPreferences by looking it up using reflection.
		 *
		 * @return The apply() method. Null if it doesn't exist.
		 */
        private static Method lookupApplyMethod() {
            try {
                // This lookup runs once, when EditorApplier is first used, and its result is kept
                // in applyMethod.
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
		 * Apply all changes in our SharedPreferences. If applyMethod isn't null, then invoke it;
		 * otherwise, or if invoking it fails, commit them.
		 *
		 * @param editor The SharedPreference editor that initiated the changes.
		 */
		public static void applyEditor(SharedPreferences.Editor editor) {
            try {
                // apply() queues the write and returns at once. The commit() below writes
                // synchronously on this thread, and it runs only when apply() was not found or
                // invoking it threw.
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            editor.commit();
        }
    }
}
