/*
 * A settings row that shows a progress bar instead of a value: the constructors funnel into the
 * four-argument one, which sets the row layout and reads the indeterminate flag from XML, and each
 * bind applies that flag to the bar.
 */
package twitch.angelandroidapps.sushuoweb.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import twitch.angelandroidapps.sushuoweb.R;

public final class ProgressBarPreference extends Preference {

    /**
     * Set once in the constructor and reapplied on every bind, so a recycled row view always gets
     * this row's mode.
     */
    private boolean indeterminate = true;

    public ProgressBarPreference(Context context) {
        this(context, null);
    }

    public ProgressBarPreference(Context context, AttributeSet attrs) {
        // Falls back to the theme's preferenceStyle so the row is styled like other preferences.
        this(context, attrs, R.attr.preferenceStyle);
    }

    public ProgressBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ProgressBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.pref_progress_bar);

        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ProgressBarPreference, defStyleAttr, defStyleRes
        );
        // When the XML leaves pbp_indeterminate unset, the bar stays indeterminate.
        indeterminate = array.getBoolean(R.styleable.ProgressBarPreference_pbp_indeterminate, true);
        // The styled attributes must not be read after recycling.
        array.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row only shows progress and must not react to taps
        if (holder != null) {
            holder.itemView.setClickable(false);
            ((ProgressBar) holder.findViewById(android.R.id.progress)).setIndeterminate(indeterminate);
        }
    }
}
