/*
 * A preference row that edits a float through an integer SeekBar: the range, step and label format
 * come from styled attributes at construction, and the stored value is loaded in
 * onSetInitialValue. Each bind sets up the bar from those fields. Dragging only refreshes the
 * label, and the value is saved only when the touch ends.
 */
package twitch.angelandroidapps.sushuoweb.ui.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import twitch.angelandroidapps.sushuoweb.R

/**
 * SeekBar for float
 */
class FloatSeekBarPreference @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = R.attr.seekBarPreferenceStyle,
        defStyleRes: Int = 0
) : Preference(context,
        attrs,
        defStyleAttr,
        defStyleRes), OnSeekBarChangeListener {

    private val minValue: Float
    private val maxValue: Float
    private val stepSize: Float
    private val valueFormat: String

    private var defaultValue: Float = 0f
    private var currentValue: Float = 0f

    private var seekBar: SeekBar? = null
    private var valueText: TextView? = null

    init {
        layoutResource = R.layout.pref_float_seekbar

        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.FloatSeekBarPreference, defStyleAttr, defStyleRes
        )

        minValue = attributes.getFloat(R.styleable.FloatSeekBarPreference_fsb_min, 0.0f)
        maxValue = attributes.getFloat(R.styleable.FloatSeekBarPreference_fsb_max, 1.0f)
        stepSize = attributes.getFloat(R.styleable.FloatSeekBarPreference_fsb_step, 0.1f)
        // With no format attribute, the label shows one decimal place.
        valueFormat = attributes.getString(R.styleable.FloatSeekBarPreference_fsb_format) ?: "%3.1f"

        attributes.recycle()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder.itemView.isClickable = false

        seekBar = holder.findViewById(R.id.seekbar) as SeekBar
        valueText = holder.findViewById(R.id.seekbar_value) as TextView

        seekBar!!.setOnSeekBarChangeListener(this)
        // The bar counts steps, not values: the defaults 0 to 1 with step 0.1 give about 10 steps.
        // toInt truncates, so a partial last step is dropped.
        seekBar!!.max = ((maxValue - minValue) / stepSize).toInt()
        // Maps the stored value to a step index, so 0.5 with the defaults gives 5.
        seekBar!!.progress = ((currentValue - minValue) / stepSize).toInt()
        seekBar!!.isEnabled = isEnabled
        valueText!!.text = String.format(valueFormat, currentValue)
    }

    override fun onGetDefaultValue(attributes: TypedArray, index: Int): Any {
        defaultValue = attributes.getFloat(index, 0.0f)
        return defaultValue
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        // A persisted value wins. The passed default is the fallback only when it is a Float;
        // otherwise the one read in onGetDefaultValue is used.
        currentValue = getPersistedFloat(if (defaultValue is Float) defaultValue else this.defaultValue)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Changes not made by the user, such as setting progress while binding, leave the label
        // alone.
        if (!fromUser) return

        val newValue = minValue + progress * stepSize
        valueText!!.text = String.format(valueFormat, newValue)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Step 3 with the defaults gives 0.0 + 3 × 0.1 = 0.3.
        val newValue = minValue + seekBar!!.progress * stepSize
        currentValue = newValue
        persistFloat(newValue)
    }
}
