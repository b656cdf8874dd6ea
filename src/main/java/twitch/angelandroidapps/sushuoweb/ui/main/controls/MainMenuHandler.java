/*
 * Maps main menu item ids to the five no-argument callbacks given at construction, for use from a
 * menu selection handler.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.MenuItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import twitch.angelandroidapps.sushuoweb.R;

public final class MainMenuHandler {
   private final Function0<Unit> bookmarkClicked;
   private final Function0<Unit> exitClicked;
   private final Function0<Unit> settingsNavigationClicked;
   private final Function0<Unit> settingsTextClicked;
   private final Function0<Unit> settingsTtsClicked;

   public MainMenuHandler(Function0<Unit> onBookmarkClicked, Function0<Unit> onSettingsTextClicked, Function0<Unit> onSettingsTtsClicked, Function0<Unit> onSettingsNavigationClicked, Function0<Unit> onExitClicked) {
      Intrinsics.checkNotNullParameter(onBookmarkClicked, "onBookmarkClicked");
      Intrinsics.checkNotNullParameter(onSettingsTextClicked, "onSettingsTextClicked");
      Intrinsics.checkNotNullParameter(onSettingsTtsClicked, "onSettingsTtsClicked");
      Intrinsics.checkNotNullParameter(onSettingsNavigationClicked, "onSettingsNavigationClicked");
      Intrinsics.checkNotNullParameter(onExitClicked, "onExitClicked");
      this.bookmarkClicked = onBookmarkClicked;
      this.settingsTextClicked = onSettingsTextClicked;
      this.settingsTtsClicked = onSettingsTtsClicked;
      this.settingsNavigationClicked = onSettingsNavigationClicked;
      this.exitClicked = onExitClicked;
   }

   /**
    * Runs the callback matched to the item's id and returns true. For any other id nothing runs
    * and it returns false, leaving the item to other handlers. For example, an item with id
    * action_exit_app invokes exitClicked and yields true.
    */
   public final boolean onItemSelected(MenuItem item) {
      Intrinsics.checkNotNullParameter(item, "item");
      // Every matched case breaks out to return this value, so it stays true.
      boolean handled = true;
      switch(item.getItemId()) {
      case R.id.action_bookmark:
         this.bookmarkClicked.invoke();
         break;
      case R.id.action_exit_app:
         this.exitClicked.invoke();
         break;
      case R.id.action_navigation_settings:
         this.settingsNavigationClicked.invoke();
         break;
      // The playback settings item is routed to the callback passed as onSettingsTextClicked.
      case R.id.action_playback_settings:
         this.settingsTextClicked.invoke();
         break;
      case R.id.action_tts_settings:
         this.settingsTtsClicked.invoke();
         break;
      default:
         return false;
      }

      return handled;
   }
}
