/*
 * Turns gestures on a text row into the adapter's click and long-click callbacks. Each handler
 * reads the holder's current adapter position and ignores it when it falls outside the entity
 * list, for example -1 when the row is no longer bound. It then passes that position and the
 * entity stored there. Single taps are reported only after the detector has ruled out a double
 * tap.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.adapter;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class TapListener extends GestureDetector.SimpleOnGestureListener
    {
        final EntityAdapter.TextViewHolder holder;
        final EntityAdapter adapter;

        TapListener(EntityAdapter.TextViewHolder holder, EntityAdapter adapter)
        {
            this.holder = holder;
            this.adapter = adapter;
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
            int posn = holder.getAdapterPosition();
            if(posn >= 0 && posn < adapter.getEntities().size()) {
                adapter.getOnLongClicked().invoke(
                        holder.getAdapterPosition(),
                        adapter.getEntities().get(posn)
                );
            }
            super.onLongPress(event);
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            int posn = holder.getAdapterPosition();
            if(posn >= 0 && posn < adapter.getEntities().size()) {
                adapter.getOnClicked().invoke(
                        holder.getAdapterPosition(),
                        adapter.getEntities().get(posn)
                );
            }
            // Returning false leaves the tap unmarked as consumed.
            return false;
        }
}
