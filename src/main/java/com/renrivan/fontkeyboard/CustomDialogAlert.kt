/*
 * On creation the dialog inflates custom_dialog_alert and writes the constructor's message into
 * its dialogMessage text view, so the text stays fixed for the dialog's life.
 */
package com.renrivan.fontkeyboard

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

/**
 * A plain dialog that shows one message.
 */
class CustomDialogAlert(context: Context, private val message: String) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_dialog_alert)
        findViewById<TextView>(R.id.dialogMessage).text = message
    }
}
