/*
 * Copies one message's content to the system clipboard and confirms with a short toast, all run as
 * a no-argument callback.
 */
package com.example.chatapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.Message

class CopyMessageAction(
    private val context: Context,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label only describes the clip; the text that gets pasted is the message
        // content.
        clipboard.setPrimaryClip(ClipData.newPlainText("消息", message.content))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
}
