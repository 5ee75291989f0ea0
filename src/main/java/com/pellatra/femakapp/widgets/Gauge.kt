/*
 * Draws a dial whose needle sweeps 180 degrees, from -90 to 90, over a background image. Text
 * views show the value, unit, info text and min and max labels, all inflated from widget_gauge.
 * The two-argument constructor reads XML attributes into underscore fields, and onFinishInflate
 * pushes them into the child views. The fields hold the current state, so changing scaleMin or
 * scaleMax redraws the stored value against the new range, and setValue restores the value colour
 * that setUndefined overrides. Every needle rotation is posted, so it runs after the needle has a
 * size.
 */
package com.pellatra.femakapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.pellatra.femakapp.R
import com.pellatra.femakapp.utils.Commons

class Gauge : ConstraintLayout {

    /**
     * In these three resource fields, -1 means nothing is set: the setters then clear the image or
     * fall back to colorAccent.
     */
    private var _drawableBackgroundResId: Int = -1
    private var _drawableNeedleResId: Int = -1
    private var _valueColourResId: Int = -1
    private var _scaleMin: Float = 0f
    private var _scaleMax: Float = 1f
    /**
     * _value starts at the default min of 0, because init runs before the attributes are read.
     */
    private var _value: Float = _scaleMin
    private var _um: String? = null
    private var _infoText: String? = null
    private var _showScale: Boolean = false

    private val _defaultValueTextColor: Int = 0

    constructor(context: Context) : super(context){
        init()
        inflate(context, R.layout.widget_gauge, this)
    }

    constructor(context: Context, attrs: AttributeSet):super(context, attrs){
        init()
        // This constructor inflates the layout and reads the XML attributes; the one with a style
        // goes through it.
        inflate(context, R.layout.widget_gauge, this)
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Gauge,
            0, 0).apply {
            try {
                _drawableBackgroundResId = getResourceId(R.styleable.Gauge_drawable_background, -1)
                _drawableNeedleResId = getResourceId(R.styleable.Gauge_drawable_needle, -1)
                // Both bounds are read with getInteger and widened to Float, so the XML gives
                // whole numbers; the defaults give a 0 to 1 scale.
                _scaleMax = getInteger(R.styleable.Gauge_scaleMax, 1).toFloat()
                _scaleMin = getInteger(R.styleable.Gauge_scaleMin, 0).toFloat()
                _infoText = getString(R.styleable.Gauge_infoText)
                _um = getString(R.styleable.Gauge_um)
                _showScale = getBoolean(R.styleable.Gauge_showScale, false)
                _valueColourResId = getResourceId(R.styleable.Gauge_valueColor, -1)
            } finally {
                // recycle sits in finally, so the TypedArray is released even if a read throws.
                recycle()
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : this(context, attrs) {
        init()
    }

    private fun init(){
        _value = _scaleMin
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Each stored field is pushed into its child view. scaleMin and scaleMax go through their
        // setters, so labels and their visibility follow _showScale, and the value restarts at
        // scaleMin.
        setDrawableBackground(drawableResId = _drawableBackgroundResId)
        setDrawableNeedle(drawableResId = _drawableNeedleResId)
        setUmText(text = _um)
        setInfoText(text = _infoText)
        scaleMin = _scaleMin
        scaleMax = _scaleMax
        setValue(value = _scaleMin)
        setValueColor(colorResId = _valueColourResId)
    }

    fun setDrawableBackground(drawableResId: Int){
        if (drawableResId == -1) {
            _drawableBackgroundResId = -1
            findViewById<ImageView>(R.id.image_gauge).setImageDrawable(null)
            return
        }

        // If the drawable cannot be loaded (null), the previous image and stored id are kept.
        val drawable = AppCompatResources.getDrawable(context, drawableResId)
        if(drawable != null) {
            _drawableBackgroundResId = drawableResId
            findViewById<ImageView>(R.id.image_gauge).setImageDrawable(drawable)
        }
    }

    fun setDrawableNeedle(drawableResId: Int){
        if (drawableResId == -1){
            _drawableNeedleResId = -1
            findViewById<ImageView>(R.id.image_needle).setImageDrawable(null)
            return
        }

        val drawable = AppCompatResources.getDrawable(context, drawableResId)
        if(drawable != null) {
            _drawableNeedleResId = drawableResId
            findViewById<ImageView>(R.id.image_needle).setImageDrawable(drawable)
        }
    }

    fun setValueColor(@ColorRes colorResId: Int){
        if (colorResId == -1) {
            _valueColourResId = -1
            findViewById<TextView>(R.id.text_value).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        } else {
            _valueColourResId = colorResId
            findViewById<TextView>(R.id.text_value).setTextColor(ContextCompat.getColor(context, _valueColourResId))
        }
    }

    /**
     * Stores the min and shows or hides its label by _showScale; INVISIBLE keeps the label's
     * space. The label is truncated toward zero, so 2.7 shows 2. The stored value is then redrawn
     * with decimals 0, so a value shown with decimals loses them.
     */
    var scaleMin: Float
        set(min) {
            _scaleMin = min
            if (_showScale) {
                findViewById<TextView>(R.id.text_min).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.text_min).visibility = View.INVISIBLE
            }
            findViewById<TextView>(R.id.text_min).text = _scaleMin.toInt().toString()
            setValue(value = _value)
        }
        get() = _scaleMin

    var scaleMax: Float
        set(max) {
            _scaleMax = max
            if (_showScale) {
                findViewById<TextView>(R.id.text_max).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.text_max).visibility = View.INVISIBLE
            }
            findViewById<TextView>(R.id.text_max).text = _scaleMax.toInt().toString()
            setValue(value = _value)
        }
        get() = _scaleMax

    fun setInfoText(text: String?){
        _infoText = text
        if (_infoText != null) {
            findViewById<TextView>(R.id.text_info).text = _infoText
        } else {
            findViewById<TextView>(R.id.text_info).text = ""
        }
    }

    fun setUmText(text: String?){
        _um = text
        if (_um != null) {
            findViewById<TextView>(R.id.text_um).text = _um
        } else {
            findViewById<TextView>(R.id.text_um).text = ""
        }
    }

    /**
     * Shows a placeholder reading without storing it in _value: the text uses the given decimals,
     * the colour goes through Commons.getDarkColor, and the needle is parked at -90. A later
     * setValue or scale change restores the normal colour and position.
     */
    fun setUndefined(value: Float, decimals: Int) {
        if (decimals == 0) {
            findViewById<TextView>(R.id.text_value).text = value.toInt().toString()
        } else {
            findViewById<TextView>(R.id.text_value).text = String.format( "%." + decimals + "f", value)
        }

        // -1 means no colour was set: fall back to the accent colour, as setValueColor does
        val colorResId = if (_valueColourResId == -1) R.color.colorAccent else _valueColourResId
        findViewById<TextView>(R.id.text_value).setTextColor(Commons.getDarkColor(ContextCompat.getColor(context, colorResId)))

        findViewById<ImageView>(R.id.image_needle).post {
            findViewById<ImageView>(R.id.image_needle).rotation = -90f
        }
    }

    fun setValue(value: Float, decimals: Int = 0) {
        // _value is stored before the decimals check, so a negative decimals throws
        // NumberFormatException with the value kept but the text and needle unchanged.
        _value = value

        if (decimals < 0){
            throw NumberFormatException()
        }

        if (decimals == 0) {
                findViewById<TextView>(R.id.text_value).text = value.toInt().toString()
            } else {
                // Formats with the default locale; for example, decimals 2 and 3.14159 give 3.14,
                // with the separator depending on the locale.
                findViewById<TextView>(R.id.text_value).text = String.format( "%." + decimals + "f", value)
            }

        // Re-applies the stored colour, undoing the colour set by setUndefined.
        setValueColor(_valueColourResId)

        // Posted to the needle's queue so width and height are read later rather than at
        // construction, when they can still be 0. The lambda reads the scale fields when it runs,
        // not when it is posted.
        findViewById<ImageView>(R.id.image_needle).post {
            val range = _scaleMax - _scaleMin
            findViewById<ImageView>(R.id.image_needle).pivotX = findViewById<ImageView>(R.id.image_needle).width / 2f
            // The pivot is centred horizontally and one twelfth of the height above the bottom: a
            // needle 120 px tall turns around y = 110.
            findViewById<ImageView>(R.id.image_needle).pivotY = findViewById<ImageView>(R.id.image_needle).height - findViewById<ImageView>(R.id.image_needle).height.toFloat() / 12

            // An empty or inverted range parks the needle at -90, which also avoids dividing by a
            // zero range below. Values outside the range are clamped to -90 or 90.
            if (_scaleMin >= scaleMax) {
                findViewById<ImageView>(R.id.image_needle).rotation = -90f
            } else {
                if (value < _scaleMin) {
                    findViewById<ImageView>(R.id.image_needle).rotation = -90f
                } else if (value > _scaleMax) {
                    findViewById<ImageView>(R.id.image_needle).rotation = 90f
                } else {
                    // Every branch gives value minus _scaleMin: with min -50 and value 10, the
                    // offset is 50 + 10 = 60.
                    val offset = if (_scaleMin < 0 && value >= 0) {
                        (Math.abs(_scaleMin) + value)
                    } else if (value < 0) {
                        (value - _scaleMin)
                    } else {
                        (value - _scaleMin)
                    }

                    // needle sweeps 180 degrees across the scale, starting at -90
                    val step = (180.0 / range)
                    // With a scale of 0 to 100 and value 25, step is 1.8 and rotation is -90 + 45
                    // = -45. With a scale of -50 to 50 and value 0, offset is 50 and rotation is
                    // 0.
                    val final = (-90f + (step * offset).toFloat())
                    findViewById<ImageView>(R.id.image_needle).rotation = final
                }
            }
        }
    }

}
