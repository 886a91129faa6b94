/*
 * Gives a TextureView a circular clip: an outline provider describes a centred circle,
 * clipToOutline applies it, and each size change makes the outline be recomputed.
 */
package com.example.shum1lov

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider

/**
 * A TextureView whose video is clipped to the largest circle that fits the view.
 */
class CircularTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs) {

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Example: a 300 by 200 view gives size 200, left 50 and top 0, so the oval spans
                // 50 to 250 across and the full height.
                val size = minOf(view.width, view.height)
                val left = (view.width - size) / 2
                val top = (view.height - size) / 2
                outline.setOval(left, top, left + size, top + size)
            }
        }
        clipToOutline = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Invalidating here makes the provider run again with the new width and height.
        invalidateOutline()
    }
}
