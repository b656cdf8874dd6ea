/*
 * Sends app events to Firebase Analytics through the one instance that init stores. Each log
 * method builds a Bundle whose "source" or "search_term" value is the given text prefixed with
 * "XS: ", then fires a fixed event name. Calling any log method before init throws, because the
 * stored instance is still null.
 */
package twitch.angelandroidapps.sushuoweb.services.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsTracker {
    /**
     * Stays null until init runs; each log method checks it and throws rather than skipping the
     * event.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Error reports carry two values: the text as source, and the error, prefixed with "XS error:
     * ", as content.
     */
    public final void logError(String text, String error) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(error, "error");
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "叙述2app error");
        bundle.putString("source", Intrinsics.stringPlus("XS: ", text));
        bundle.putString("content", Intrinsics.stringPlus("XS error: ", error));

        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("remove_from_cart", bundle);
        } else {
            // Throws an UninitializedPropertyAccessException naming the property. The following
            // throw null is never reached, but it lets the branch end without a return.
            Intrinsics.throwUninitializedPropertyAccessException("mFirebaseAnalytics");
            throw null;
        }
    }

    public final void logAppOpen(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "叙述2app");
        bundle.putString("source", Intrinsics.stringPlus("XS: ", text));

        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("app_open", bundle);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mFirebaseAnalytics");
            throw null;
        }
    }

    /**
     * Adds the int index next to the source, making this the only event here with a numeric
     * parameter.
     */
    public final void logNextLink(String text, int index) {
        Intrinsics.checkNotNullParameter(text, "text");
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "叙述2app NextLink");
        bundle.putString("source", Intrinsics.stringPlus("XS: ", text));
        bundle.putInt("index", index);
        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;

        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("add_to_cart", bundle);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mFirebaseAnalytics");
            throw null;
        }
    }

    /**
     * Puts the text under the search_term key instead of source.
     */
    public final void logSearch(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "叙述2app");
        bundle.putString("search_term", Intrinsics.stringPlus("XS: ", text));
        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;

        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("search", bundle);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mFirebaseAnalytics");
            throw null;
        }
    }

    /**
     * Must run before any log call. Calling it again replaces the stored instance with whatever
     * FirebaseAnalytics.getInstance returns for that context.
     */
    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Intrinsics.checkNotNullExpressionValue(instance, "getInstance(context)");
        this.firebaseAnalytics = instance;

    }
}
