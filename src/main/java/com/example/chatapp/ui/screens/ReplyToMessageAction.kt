/*
 * Sets this message as the quote for the next reply and then opens the soft keyboard.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.chatapp.data.Message
import com.example.chatapp.data.QuoteMessage

class ReplyToMessageAction(
    private val message: Message,
    private val keyboardController: SoftwareKeyboardController?,
    private val quoteMessage: MutableState<QuoteMessage?>
) : () -> Unit {
    override fun invoke() {
        // For the user's own messages the sender name is replaced by a fixed self label, while
        // isFromSelf keeps the flag.
        quoteMessage.value = QuoteMessage(
            id = message.id,
            content = message.content,
            senderId = message.senderId,
            senderName = if (message.isSelf) "我" else message.senderName,
            isFromSelf = message.isSelf
        )
        // Skipped when no keyboard controller is available.
        keyboardController?.show()
    }
}
