/*
 * Builds the gesture detector for one text row when it is first needed. It joins a TapListener to
 * that row's holder and to the adapter, so taps can be reported by position. The view is used only
 * for its context.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.adapter;

import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GestureDetectorFactory extends Lambda<GestureDetectorCompat> implements Function0<GestureDetectorCompat> {
    final View view;
    final EntityAdapter.TextViewHolder holder;
    final EntityAdapter adapter;

    GestureDetectorFactory(View view, EntityAdapter.TextViewHolder holder, EntityAdapter adapter)
    {
        super(0);
        this.view = view;
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public final GestureDetectorCompat invoke()
    {
        return new GestureDetectorCompat(view.getContext(), new TapListener(holder, adapter));
    }
}
