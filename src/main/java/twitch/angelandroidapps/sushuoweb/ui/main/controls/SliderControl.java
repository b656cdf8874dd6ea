/*
 * Labeled slider whose SeekBar runs from 0 to maxValue - minValue, while callers and the callback
 * see values offset by minValue. Dragging updates the value label live, and releasing the thumb
 * stores the new value and reports it to the callback only when it differs from the stored one.
 * setProgress moves the bar and label from code without calling the callback.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import twitch.angelandroidapps.sushuoweb.R;

public class SliderControl {
    private final TextView minText;
    private final TextView maxText;
    private final TextView titleText;
    private final TextView valueText;
    private final SeekBar seekBar;
    private final ImageView icon;

    private final int valueFormatRes;
    private final int minValue;

    /**
     * Value in caller units (minValue..maxValue), not the bar's zero-based position.
     */
    private int progress;

    public SliderControl(
        View parentView,
        int titleRes,
        int valueFormatRes,
        int minValue,
        int maxValue,
        int iconRes,
        Function1<? super Integer, Unit> callback
    ) {
        this.valueFormatRes = valueFormatRes;
        this.minValue = minValue;
        // The stored value starts at minValue; the bar and label are set to it at the end.
        this.progress = minValue;

        this.minText = parentView.findViewById(R.id.tv_min);
        this.maxText = parentView.findViewById(R.id.tv_max);
        this.titleText = parentView.findViewById(R.id.tv_sb_title);
        this.valueText = parentView.findViewById(R.id.tv_value);
        this.seekBar = parentView.findViewById(R.id.sb);
        this.icon = parentView.findViewById(R.id.iv_sb);

        minText.setText(String.valueOf(getMinValue()));
        maxText.setText(String.valueOf(maxValue));
        titleText.setText(titleRes);
        // An iconRes of 0 means no icon and collapses the image view.
        if (iconRes != 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconRes);
        } else {
            icon.setVisibility(View.GONE);
        }

        // Example: minValue 50 and maxValue 200 give a bar max of 150; bar position 30 then means
        // value 80.
        seekBar.setMax(maxValue - getMinValue());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newValue = progress + getMinValue();
                valueText.setText(String.valueOf(newValue));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar != null) {
                    int newProgress = seekBar.getProgress() + getMinValue();
                    // Releasing at the value already stored does nothing, so the callback never
                    // sees a repeat.
                    if (newProgress != getProgress()) {
                        // Only the stored value changes here; the bar is already at this spot and
                        // the label was updated while dragging.
                        setProgressValue(newProgress);
                        callback.invoke(getProgress());
                    }
                }
            }
        });
        // Syncs the bar position and formatted label with the starting value.
        setProgress(minValue);
    }

    // Kotlin default-argument constructor: iconRes defaults to 0 when bit 0x20 of the mask is set.
    public SliderControl(View parentView, int titleRes, int valueFormatRes, int minValue, int maxValue,
            int iconRes, Function1 callback, int defaultsMask, DefaultConstructorMarker marker) {
        // For example, a mask of 0x20 ignores the passed iconRes and hides the icon.
        this(parentView, titleRes, valueFormatRes, minValue, maxValue, (defaultsMask & 0x20) != 0 ? 0 : iconRes, callback);
    }

    public final int getMinValue() {
        return minValue;
    }

    public final int getProgress() {
        return progress;
    }

    public final void setSeekEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    public void setProgress(int value) {
        this.progress = value;
        // Converts back to a bar position: value 80 with minValue 50 puts the bar at 30.
        seekBar.setProgress(value - minValue);
        // A nonzero valueFormatRes is a string resource formatted with the value as its argument;
        // 0 shows the bare number.
        valueText.setText(valueFormatRes == 0 ? String.valueOf(value) : valueText.getContext().getString(valueFormatRes, value));
    }

    public final void setProgressValue(int progress) {
        this.progress = progress;
    }

    public final void setTitle(final int titleRes) {
        valueText.setText(titleRes);
    }
}
