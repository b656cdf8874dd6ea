package twitch.angelandroidapps.sushuoweb.services.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * Preference access keyed by string resource ids. Each int key is resolved to its text through
 * context.getString, so an unknown id throws.
 */
public class PrefsBase {

    private final SharedPreferences getPrefs(Context context) {
        SharedPreferences defaultSharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return defaultSharedPreferences;
    }

    private final SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences.Editor edit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        return edit;
    }

    /**
     * Setters use apply, which writes to disk asynchronously, while reads right after already see
     * the new value.
     */
    protected final void setBoolean(Context context, int i, boolean z) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Context context2 = context;
        int i2 = i;
        boolean z2 = z;
         getEditor(context2).putBoolean(getKey(context2, i2), z2).apply();
    }

    protected final void setInt(Context context, int i, int i2) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        getEditor(context).putInt(getKey(context, i), i2).apply();
    }

    protected final void setString(Context context, int i, String str) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(str, "value");
        getEditor(context).putString(getKey(context, i), str).apply();
    }

    protected final boolean getBoolean2(Context context, int i, boolean z) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getPrefs(context).getBoolean(getKey(context, i), z);
    }

    /**
     * Reads a float; a value stored under another type makes SharedPreferences throw
     * ClassCastException.
     */
    protected final float getFloat2(Context context, int i, float f) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getPrefs(context).getFloat(getKey(context, i), f);
    }

    protected final int getInt2(Context context, int i, int i2) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        return getPrefs(context).getInt(getKey(context, i), i2);
    }

    protected final String getString2(Context context, int i, String str) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(str, "defValue");
        String string = getPrefs(context).getString(getKey(context, i), str);
        // A null result becomes an empty string, so callers never get null.
        return string == null ? "" : string;
    }

    /**
     * Changing a key resource's text orphans values saved under the old text.
     */
    protected final String getKey(Context context, int i) {
        Intrinsics.checkNotNullParameter(context, "context");
        String string = context.getString(i);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(resId)");
        return string;
    }
}
