/*
 * Seek bar that draws its current progress as white text centered over the thumb. onDraw first
 * lets the base class draw, then picks a small correction from the progress value and the view
 * width. It converts progress to an x position across the padded track, adjusted by half the thumb
 * size, and centers the text vertically.
 */
package ru.eldario.onlinerussia.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.res.ResourcesCompat

import ru.eldario.onlinerussia.R

class TextSeekBar @JvmOverloads constructor(
    context: Context?,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = R.attr.seekBarStyle
) :
    AppCompatSeekBar(context, attributeSet, defStyleAttr) {

    /**
     * Keeps thumb size to use during display drawing
     */
    private val mThumbSize: Int = resources.getDimensionPixelSize(R.dimen._56ssp)

    /**
     * Defines paint that will be used to display number on selector
     */
    private val mTextPaintNumber: TextPaint

    /**
     * CENTER alignment makes the x passed to drawText the middle of the text. A null context fails
     * here at getFont.
     */
    init {
        // init progress number text paint
        mTextPaintNumber = TextPaint()
        mTextPaintNumber.color = Color.WHITE
        mTextPaintNumber.textSize = resources.getDimensionPixelSize(R.dimen._24ssp).toFloat()
        mTextPaintNumber.typeface = ResourcesCompat.getFont(context!!, R.font.ttnorms_bold)
        mTextPaintNumber.textAlign = Paint.Align.CENTER
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // draw progress number at selector center
        val progressText = progress.toString()
        // small shift of the number towards the thumb center depending on progress
        var procent = 0F
        // Bands: 0–13 gives +0.010, 14–30 gives +0.006, 31–49 gives none, 50–89 gives −0.006,
        // 90–99 gives −0.010, and 100 or more gives none.
        when (progressText.toInt()) {
            in 0..13 -> procent = 0.010F
            in 14..30 -> procent = 0.006F
            in 50..89 -> procent = -0.006F
            in 90..99 -> procent = -0.010F
        }
        // On narrow views this overrides only 0–16; the first matching branch wins, so 5 takes
        // 0.010. Here width is still the view's own width.
        if(width < 500) {
            when (progressText.toInt()) {
                in 0..5 -> procent = 0.010F
                in 5..10 -> procent = 0.006F
                in 11..16 -> procent = -0.010F
            }
        }

        val textBounds = Rect()
        mTextPaintNumber.getTextBounds(progressText, 0, progressText.length, textBounds)
        // thumbOffset is still the SeekBar property here, before the local of the same name is
        // declared below.
        val leftPadding = paddingLeft - thumbOffset
        val rightPadding = paddingRight - thumbOffset
        // Shadows the view width with the track width between the adjusted paddings.
        val width = width - leftPadding - rightPadding
        val progressRatio = progress / max.toFloat() + procent
        // Shifts by half the thumb toward the center. With mThumbSize 100 it gives +50 at ratio 0,
        // 0 at ratio 0.5 and −50 at ratio 1.
        val thumbOffset = mThumbSize * (0.5f - progressRatio)
        // Example: leftPadding 20, track 400 and ratio 0.5 give 20 + 200 + 0 = 220.
        val thumbX = leftPadding + width * progressRatio + thumbOffset
        // Adding half the text height to the vertical middle puts the baseline low enough that the
        // digits sit centered.
        val thumbY = height / 2f + textBounds.height() / 2f

        Log.i("mainLogs",
            "progressText=${progressText.length}, " +
                "leftPadding=${leftPadding}, " +
                "rightPadding=${rightPadding}, " +
                "mThumbSize=${mThumbSize}, " +
                "width=${width}, " +
                "progressRatio=${progressRatio}, " +
                "thumbX=${thumbX}, " +
                "thumbY=${thumbY}, " +
                "thumbOffset=${thumbOffset}")

        canvas.drawText(progressText, thumbX, thumbY, mTextPaintNumber)
    }
}
