/*
 * Keeps a running count of app loads in the default shared preferences under one int key. The
 * static incrementLoadCount reads the stored value through the single shared instance, writes it
 * back plus one, and hands the old value to the caller. Both getPrefs and getEditor resolve the
 * preferences from the application context.
 */
package twitch.angelandroidapps.sushuoweb.ads;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * Counts how many times the app has been loaded.
 */
public final class LaunchCounter {

    private LaunchCounter(){

    }

    public static final LaunchCounter instance = new LaunchCounter();

    /**
     * Returns the count as it was before this call, so the first call on a fresh install returns 0
     * and leaves 1 stored.
     */
    public static final int incrementLoadCount(Context context){
        Intrinsics.checkNotNullParameter(context, "context");
        int loadCount = instance.getLoadCount(context);
        instance.saveLoadCount(context, loadCount + 1);
        return loadCount;
    }

    private final void saveLoadCount(Context context, int count) {
        // commit writes synchronously, so the new count is saved before incrementLoadCount
        // returns.
        getEditor(context).putInt("pref_app_load_count", count).commit();
    }

    private final int getLoadCount(Context context) {
        return getPrefs(context).getInt("pref_app_load_count", 0);
    }

    private final SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        Intrinsics.checkNotNullExpressionValue(edit, "getPref(context).edit()");
        return edit;
    }

    private final SharedPreferences getPrefs(Context context) {
        SharedPreferences defaultSharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Intrinsics.checkNotNullExpressionValue(defaultSharedPreferences, "getDefaultSharedPreferences(context.applicationContext)");
        return defaultSharedPreferences;
    }
}
