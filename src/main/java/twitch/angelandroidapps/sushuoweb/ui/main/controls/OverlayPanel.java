/*
 * Base for slide-in panels: it wraps one view, slides it in or out from the top, and reports
 * closing to the owner through onClosed. The view's tv_close child and close() both slide the
 * panel out and then call onClosed. setOpen and toggleVisibility only animate and never call
 * onClosed.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import twitch.angelandroidapps.sushuoweb.R;
import twitch.angelandroidapps.sushuoweb.animation.ViewAnimations;

public class OverlayPanel implements ModalContainer {
   private final View panelView;
   private final Function0<Unit> onClosed;

   public OverlayPanel(View parent, Function0<Unit> onClosed) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      Intrinsics.checkNotNullParameter(onClosed, "onClosed");
      this.panelView = parent;
      this.onClosed = onClosed;
      // parent must contain a view with id tv_close, whose click listener acts as the panel's
      // close button.
      parent.findViewById(R.id.tv_close).setOnClickListener(view -> onCloseClicked(this, view));
   }

   private static final void onCloseClicked(OverlayPanel panel, View view) {
      Intrinsics.checkNotNullParameter(panel, "this$0");
      panel.animateVisibility(false);
      panel.onClosed.invoke();
   }

   public final void close() {
      this.animateVisibility(false);
      this.onClosed.invoke();
   }

   public final boolean isVisible() {
      boolean visible;
      // INVISIBLE and GONE both count as hidden.
      if(this.panelView.getVisibility() == View.VISIBLE) {
         visible = true;
      } else {
         visible = false;
      }

      return visible;
   }

   /**
    * Subclasses may override this; close, setOpen and toggleVisibility all go through it.
    */
   public void animateVisibility(boolean show) {
      if(show) {
         ViewAnimations.INSTANCE.slideInFromTop(this.panelView);
      } else {
         ViewAnimations.INSTANCE.slideOutToTop(this.panelView);
      }

   }

   @Override
   public final boolean isOpen() {
      return isVisible();
   }

   @Override
   public final void setOpen(boolean open) {
      animateVisibility(open);
   }

   @Override
   public final boolean toggle() {
      return toggleVisibility();
   }

   protected final View getPanelView() {
      return this.panelView;
   }

   /**
    * Decides from the view's current visibility: a hidden view is shown and a visible one is
    * hidden. The return value is the new target, so true means the panel is being shown.
    */
   public final boolean toggleVisibility() {
      boolean show;
      if(this.panelView.getVisibility() != View.VISIBLE) {
         show = true;
      } else {
         show = false;
      }

      this.animateVisibility(show);
      return show;
   }
}
