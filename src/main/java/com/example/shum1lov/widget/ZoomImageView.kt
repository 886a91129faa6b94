/*
 * Shows an image that can be zoomed with a pinch and panned with one finger drag. The transform
 * lives in a single Matrix that is reset to a centered fit whenever the image or the view size
 * changes. Touch events go first to a ScaleGestureDetector, whose listener rescales about the
 * pinch focus; one-finger moves translate the matrix. After each change, fixTranslationBounds
 * clamps the offset so the image stays centered or covers the view, and the matrix is then
 * assigned back to imageMatrix.
 */
package com.example.shum1lov.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.min

/**
 * A light zoomable ImageView: pinch to zoom, drag to pan, fitted to the view.
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * Holds the whole zoom and pan transform; every change to it is followed by assigning it to
     * imageMatrix.
     */
    private val imageMatrixInternal = Matrix()
    private val scaleDetector = ScaleGestureDetector(context, ScaleListener())
    private var lastX = 0f
    private var lastY = 0f
    private var isDragging = false
    /**
     * Lower zoom bound, rewritten by each fit so that zooming out stops at the fitted size.
     */
    private var minScale = 1f
    private val maxScale = 4f
    /**
     * Scratch buffer shared by currentScale and fixTranslationBounds; each getValues call
     * overwrites it.
     */
    private val matrixValues = FloatArray(9)

    init {
        // MATRIX scale type makes the view draw with imageMatrix, which the rest of the class
        // relies on.
        scaleType = ImageView.ScaleType.MATRIX
        imageMatrix = imageMatrixInternal
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Any new image discards the current zoom and pan and is fitted afresh.
        fitImageToView()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        fitImageToView()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        fitImageToView()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Refitting here also covers images set before layout, when the fit step bailed out on
        // zero size.
        fitImageToView()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees each event first, so isInProgress is already current when the MOVE
        // branch checks it.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                isDragging = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (isDragging && !scaleDetector.isInProgress) {
                    val dx = event.x - lastX
                    val dy = event.y - lastY
                    imageMatrixInternal.postTranslate(dx, dy)
                    fixTranslationBounds()
                    imageMatrix = imageMatrixInternal
                }
                // The anchor follows the finger during a pinch too, so the pan resumes from here.
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The anchor moves to a finger that stays down; it leads the next move events.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
            }
        }
        // Returning true claims the gesture, so the later MOVE and UP events keep arriving.
        return true
    }

    private fun fitImageToView() {
        val drawable = drawable ?: return
        val viewW = width.toFloat()
        val viewH = height.toFloat()
        val intrinsicW = drawable.intrinsicWidth.toFloat()
        val intrinsicH = drawable.intrinsicHeight.toFloat()
        if (viewW <= 0 || viewH <= 0 || intrinsicW <= 0 || intrinsicH <= 0) return

        imageMatrixInternal.reset()
        // Takes the smaller ratio so the whole image fits. For example, a 1000x500 view and a
        // 2000x2000 image give ratios 0.5 and 0.25, so the scale is 0.25: the image is drawn
        // 500x500 with dx=250 and dy=0.
        val scale = min(viewW / intrinsicW, viewH / intrinsicH)
        minScale = scale
        imageMatrixInternal.postScale(scale, scale)
        val dx = (viewW - intrinsicW * scale) / 2f
        val dy = (viewH - intrinsicH * scale) / 2f
        imageMatrixInternal.postTranslate(dx, dy)
        imageMatrix = imageMatrixInternal
    }

    private fun fixTranslationBounds() {
        val drawable = drawable ?: return
        val viewW = width.toFloat()
        val viewH = height.toFloat()
        val intrinsicW = drawable.intrinsicWidth.toFloat()
        val intrinsicH = drawable.intrinsicHeight.toFloat()
        if (viewW <= 0 || viewH <= 0 || intrinsicW <= 0 || intrinsicH <= 0) return

        val currentScale = currentScale()
        val scaledW = intrinsicW * currentScale
        val scaledH = intrinsicH * currentScale

        imageMatrixInternal.getValues(matrixValues)
        val transX = matrixValues[Matrix.MTRANS_X]
        val transY = matrixValues[Matrix.MTRANS_Y]

        // On each axis, an image narrower than the view is pinned to center, and a wider one may
        // slide only until an edge meets the view edge. For example, viewW 1000 and scaledW 1500
        // allow transX in [-500, 0], so transX 100 is pulled back to 0.
        val (minX, maxX) = if (scaledW <= viewW) {
            val centered = (viewW - scaledW) / 2f
            centered to centered
        } else {
            viewW - scaledW to 0f
        }
        val (minY, maxY) = if (scaledH <= viewH) {
            val centered = (viewH - scaledH) / 2f
            centered to centered
        } else {
            viewH - scaledH to 0f
        }

        val targetX = transX.coerceIn(minX, maxX)
        val targetY = transY.coerceIn(minY, maxY)
        imageMatrixInternal.postTranslate(targetX - transX, targetY - transY)
    }

    private fun currentScale(): Float {
        imageMatrixInternal.getValues(matrixValues)
        // Only the X scale is read, because every scaling here is uniform.
        return matrixValues[Matrix.MSCALE_X]
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = detector.scaleFactor
            val current = currentScale()
            // The fit scale of a small image can exceed maxScale; keep the range valid.
            val target = (current * factor).coerceIn(minScale, maxOf(minScale, maxScale))
            // Scaling by the ratio applies the clamp. For example, at current 4 with factor 1.2,
            // target is 4 and scaleChange is 1; at current 1, scaleChange is 1.2. Scaling about
            // the focus keeps the pinched point still.
            val scaleChange = target / current
            imageMatrixInternal.postScale(scaleChange, scaleChange, detector.focusX, detector.focusY)
            fixTranslationBounds()
            imageMatrix = imageMatrixInternal
            return true
        }
    }
}
