/*
 * Restyles the buttons of an AlertDialog that already exists. Each public method fetches buttons
 * by their DialogInterface role and passes them to one private helper, which sets white text and a
 * drawable background. getButton yields null for a button the dialog does not have, and the helper
 * then skips it.
 */
package com.example.shum1lov

import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

object UiDialogStyler {

    /**
     * The positive button gets the ok background and the negative button the cancel one; the
     * neutral button is left as it is.
     */
    fun applyOkCancel(dialog: AlertDialog) {
        val context = dialog.context
        styleButton(
            button = dialog.getButton(DialogInterface.BUTTON_POSITIVE),
            textColor = getColorCompat(context, R.color.white),
            backgroundRes = R.drawable.bg_button_ok
        )
        styleButton(
            button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE),
            textColor = getColorCompat(context, R.color.white),
            backgroundRes = R.drawable.bg_button_cancel
        )
    }

    fun applyPrimaryOnly(dialog: AlertDialog) {
        val context = dialog.context
        styleButton(
            button = dialog.getButton(DialogInterface.BUTTON_POSITIVE),
            textColor = getColorCompat(context, R.color.white),
            backgroundRes = R.drawable.bg_button_ok
        )
    }

    private fun styleButton(button: Button?, textColor: Int, backgroundRes: Int) {
        val actualButton = button ?: return
        actualButton.setTextColor(textColor)
        actualButton.setBackgroundResource(backgroundRes)
    }

    private fun getColorCompat(context: Context, resId: Int): Int {
        return ContextCompat.getColor(context, resId)
    }
}
