/*
 * Reading settings overlay with three sliders and three switches that report user changes to owner
 * callbacks, plus setters the owner uses to push stored values back into the controls. Text size
 * and night light changes go through handlers that call applyTextSize or applyNightLight, which
 * run the owner's callback and then close the panel. The sleep timer duration and the three
 * switches only call their callback and leave the panel open. The set methods write to the
 * controls directly and skip slider writes when the value already matches.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import twitch.angelandroidapps.sushuoweb.R;

public final class SettingsPanel extends OverlayPanel {
   /**
    * Each control is paired with the callback that receives its changes. Every callback is final
    * and set once in the constructor.
    */
   private final SwitchCompat autoScrollSwitch;
   private final Function1<Boolean, Unit> autoScrollCallback;
   private final Function1<Integer, Unit> nightLightCallback;
   private final SliderControl nightLightSeekBar;
   private final Function1<Boolean, Unit> screenOnCallback;
   private final SwitchCompat screenOnSwitch;
   private final Function1<Integer, Unit> sleepTimerDurationCallback;
   private final SwitchCompat sleepTimerSwitch;
   private final SliderControl sleepTimerSeekBar;
   private final Function1<Boolean, Unit> sleepTimerToggleCallback;
   private final Function1<Integer, Unit> textSizeCallback;
   private final SliderControl textSizeSeekBar;

   public SettingsPanel(View parent, Function0<Unit> onClosed, Function1<? super Integer, Unit> onTextSizeChanged, Function1<? super Integer, Unit> onNightLightChanged, Function1<? super Boolean, Unit> onAutoScrollChanged, Function1<? super Boolean, Unit> onScreenOnWhenPlayingChanged, Function1<? super Boolean, Unit> onSleepTimerOnOffUpdated, Function1<? super Integer, Unit> onSleepTimerDurationUpdated) {
      super(parent, onClosed);
      Intrinsics.checkNotNullParameter(parent, "parent");
      Intrinsics.checkNotNullParameter(onClosed, "onClosed");
      Intrinsics.checkNotNullParameter(onTextSizeChanged, "onTextSizeChanged");
      Intrinsics.checkNotNullParameter(onNightLightChanged, "onNightLightChanged");
      Intrinsics.checkNotNullParameter(onAutoScrollChanged, "onAutoScrollChanged");
      Intrinsics.checkNotNullParameter(onScreenOnWhenPlayingChanged, "onScreenOnWhenPlayingChanged");
      Intrinsics.checkNotNullParameter(onSleepTimerOnOffUpdated, "onSleepTimerOnOffUpdated");
      Intrinsics.checkNotNullParameter(onSleepTimerDurationUpdated, "onSleepTimerDurationUpdated");
      this.textSizeCallback = (Function1<Integer, Unit>)onTextSizeChanged;
      this.nightLightCallback = (Function1<Integer, Unit>)onNightLightChanged;
      this.autoScrollCallback = (Function1<Boolean, Unit>)onAutoScrollChanged;
      this.screenOnCallback = (Function1<Boolean, Unit>)onScreenOnWhenPlayingChanged;
      this.sleepTimerToggleCallback = (Function1<Boolean, Unit>)onSleepTimerOnOffUpdated;
      this.sleepTimerDurationCallback = (Function1<Integer, Unit>)onSleepTimerDurationUpdated;
      View textSizeView = parent.findViewById(R.id.seekbar_text_size);
      Intrinsics.checkNotNullExpressionValue(textSizeView, "parent.findViewById(R.id.seekbar_text_size)");
      TextSizeHandler textSizeHandler = new TextSizeHandler(this);
      // Text size slider, wired to updateTextSize through TextSizeHandler and applyTextSize.
      this.textSizeSeekBar = new SliderControl(textSizeView, R.string.label_text_size, 0, 14, 30, R.drawable.ic_menu_text_24, textSizeHandler);
      View nightLightView = parent.findViewById(R.id.seekbar_night_filter);
      Intrinsics.checkNotNullExpressionValue(nightLightView, "parent.findViewById(R.id.seekbar_night_filter)");
      NightLightHandler nightLightHandler = new NightLightHandler(this);
      // Night light slider, wired to updateNightLight through NightLightHandler and
      // applyNightLight.
      this.nightLightSeekBar = new SliderControl(nightLightView, R.string.label_night_reading, 0, 0, 100, R.drawable.ic_menu_night_24, nightLightHandler);
      View sleepTimerView = parent.findViewById(R.id.seekbar_sleep_timer);
      Intrinsics.checkNotNullExpressionValue(sleepTimerView, "parent.findViewById(R.id.seekbar_sleep_timer)");
      SleepTimerHandler sleepTimerHandler = new SleepTimerHandler();
      // mask 32 leaves the icon at its default
      this.sleepTimerSeekBar = new SliderControl(sleepTimerView, R.string.label_sleep_timer, R.string.label_sleep_timer_units, 5, 60, 0, sleepTimerHandler, 32, null);
      SwitchCompat sleepTimerSwitch = (SwitchCompat)parent.findViewById(R.id.switch_sleep_timer);
      // These listeners are attached in the constructor, before setSleepTimerEnabled,
      // setAutoScroll or setScreenOn can run. A setChecked call from the owner therefore also
      // reaches these callbacks whenever it changes the switch state.
      sleepTimerSwitch.setOnCheckedChangeListener((button, checked) -> onSleepTimerToggled(this, button, checked));
      this.sleepTimerSwitch = sleepTimerSwitch;
      SwitchCompat autoScrollSwitch = (SwitchCompat)parent.findViewById(R.id.switch_auto_scroll);
      autoScrollSwitch.setOnCheckedChangeListener((button, checked) -> onAutoScrollToggled(this, button, checked));
      this.autoScrollSwitch = autoScrollSwitch;
      SwitchCompat screenOnSwitch = (SwitchCompat)parent.findViewById(R.id.switch_screen_on_when_playing);
      screenOnSwitch.setOnCheckedChangeListener((button, checked) -> onScreenOnToggled(this, button, checked));
      this.screenOnSwitch = screenOnSwitch;
   }

   public static final Function1 getSleepTimerDurationCallback(SettingsPanel panel) {
      return panel.sleepTimerDurationCallback;
   }

   /**
    * These static entry points let the nested handler classes, which hold the panel as their
    * receiver, reach the private update methods.
    */
   public static final void applyNightLight(SettingsPanel panel, int value) {
      panel.updateNightLight(value);
   }

   public static final void applyTextSize(SettingsPanel panel, int value) {
      panel.updateTextSize(value);
   }

   /**
    * A value of 0 switches the slider title to the off label before the owner is told; any other
    * value leaves the title unchanged. The panel then closes, which calls onClosed.
    */
   private final void updateNightLight(int value) {
      if(value == 0) {
         this.nightLightSeekBar.setTitle(R.string.label_off);
      }

      this.nightLightCallback.invoke(value);
      this.close();
   }

   /**
    * Forwards the new size, then closes the panel, which fires onClosed.
    */
   private final void updateTextSize(int value) {
      this.textSizeCallback.invoke(value);
      this.close();
   }

   private static final void onAutoScrollToggled(SettingsPanel panel, CompoundButton button, boolean checked) {
      Intrinsics.checkNotNullParameter(panel, "this$0");
      panel.autoScrollCallback.invoke(checked);
   }

   private static final void onScreenOnToggled(SettingsPanel panel, CompoundButton button, boolean checked) {
      Intrinsics.checkNotNullParameter(panel, "this$0");
      panel.screenOnCallback.invoke(checked);
   }

   private static final void onSleepTimerToggled(SettingsPanel panel, CompoundButton button, boolean checked) {
      Intrinsics.checkNotNullParameter(panel, "this$0");
      panel.sleepTimerToggleCallback.invoke(checked);
   }

   public final void setAutoScroll(boolean enabled) {
      this.autoScrollSwitch.setChecked(enabled);
   }

   /**
    * Writes the slider only when its progress differs. For example, setNightLight(40) with
    * progress already at 40 does nothing.
    */
   public final void setNightLight(int value) {
      if(this.nightLightSeekBar.getProgress() != value) {
         this.nightLightSeekBar.setProgress(value);
      }

   }

   public final void setScreenOn(boolean enabled) {
      this.screenOnSwitch.setChecked(enabled);
   }

   /**
    * Uses the same compare-before-write as setNightLight, for the duration slider.
    */
   public final void setSleepTimerDuration(int value) {
      if(this.sleepTimerSeekBar.getProgress() != value) {
         this.sleepTimerSeekBar.setProgress(value);
      }

   }

   /**
    * Sets the switch and passes the opposite flag to setSeekEnabled: enabling the timer passes
    * false and disabling it passes true. If the switch state changes, the change also reaches
    * sleepTimerToggleCallback through the listener.
    */
   public final void setSleepTimerEnabled(boolean enabled) {
      this.sleepTimerSwitch.setChecked(enabled);
      this.sleepTimerSeekBar.setSeekEnabled(!enabled);
   }

   public final void setTextSize(int value) {
      if(this.textSizeSeekBar.getProgress() != value) {
         this.textSizeSeekBar.setProgress(value);
      }

   }

   /**
    * Unboxes the Number from the slider into an int duration and passes it straight to the owner.
    */
   final class SleepTimerHandler extends Lambda implements Function1 {
      SleepTimerHandler() {
         super(1);
      }

      public final void changeSleepTimerDuration(int duration) {
         SettingsPanel.getSleepTimerDurationCallback(SettingsPanel.this).invoke(duration);
      }

      @Override
      public Object invoke(Object duration) {
         changeSleepTimerDuration(((Number)duration).intValue());
         return Unit.INSTANCE;
      }
   }

   /**
    * Holds the panel as its receiver. invoke unboxes the value and routes it through applyTextSize
    * to updateTextSize.
    */
   static final class TextSizeHandler extends FunctionReferenceImpl implements Function1 {
      TextSizeHandler(SettingsPanel panel) {
         super(1, panel, SettingsPanel.class, "handleSizeChanged", "handleSizeChanged(I)V", 0);
      }

      @Override
      public Object invoke(Object value) {
         this.changeTextSize(((Number)value).intValue());
         return Unit.INSTANCE;
      }

      public final void changeTextSize(int value) {
         SettingsPanel.applyTextSize((SettingsPanel)this.receiver, value);
      }
   }

   /**
    * Mirrors TextSizeHandler for the night light slider, ending in updateNightLight.
    */
   static final class NightLightHandler extends FunctionReferenceImpl implements Function1 {
      NightLightHandler(SettingsPanel panel) {
         super(1, panel, SettingsPanel.class, "handleNightLightChanged", "handleNightLightChanged(I)V", 0);
      }

      @Override
      public Object invoke(Object value) {
         this.changeNightLight(((Number)value).intValue());
         return Unit.INSTANCE;
      }

      public final void changeNightLight(int value) {
         SettingsPanel.applyNightLight((SettingsPanel)this.receiver, value);
      }
   }
}
