/*
 * Stores the given message as the one to show in the burned preview, replacing any earlier one.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

class SetBurnedPreviewAction(
    private val burnedPreviewMessage: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        burnedPreviewMessage.value = msg
    }
}
