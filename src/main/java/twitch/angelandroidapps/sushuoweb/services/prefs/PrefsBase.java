/*
 * Shared plumbing for the settings singletons: each typed getter or setter turns a string resource
 * id into a key with getKey, then reads from or writes to the default shared preferences. Writes
 * go through apply, so they return before the value is saved to disk.
 */
package twitch.angelandroidapps.sushuoweb.services.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public class PrefsBase {

    /**
     * Resolves through the application context, while getEditor passes the given context directly;
     * both name the same default preferences file for the app's package.
     */
    private final SharedPreferences getPrefs(Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private final SharedPreferences.Editor getEditor(Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    protected final void setBoolean(Context context, int resId, boolean value) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        getEditor(context).putBoolean(getKey(context, resId), value).apply();
    }

    protected final void setInt(Context context, int resId, int value) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        getEditor(context).putInt(getKey(context, resId), value).apply();
    }

    protected final void setString(Context context, int resId, String value) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(value, "value");
        getEditor(context).putString(getKey(context, resId), value).apply();
    }

    /**
     * In this and the other getters, a key stored under a different type makes SharedPreferences
     * throw ClassCastException instead of returning defValue.
     */
    protected final boolean getBoolean(Context context, int resId, boolean defValue) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getPrefs(context).getBoolean(getKey(context, resId), defValue);
    }

    protected final float getFloat(Context context, int resId, float defValue) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getPrefs(context).getFloat(getKey(context, resId), defValue);
    }

    protected final int getInt(Context context, int resId, int defValue) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getPrefs(context).getInt(getKey(context, resId), defValue);
    }

    protected final String getString(Context context, int resId, String defValue) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(defValue, "defValue");
        String string = getPrefs(context).getString(getKey(context, resId), defValue);
        // Turns a null result into an empty string, so callers always receive a non-null String.
        return string == null ? "" : string;
    }

    protected final String getKey(Context context, int resId) {
        Intrinsics.checkNotNullParameter(context, "context");
        // An unknown resource id throws Resources.NotFoundException, so every key resource passed
        // in must exist.
        String string = context.getString(resId);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(resId)");
        return string;
    }
}
