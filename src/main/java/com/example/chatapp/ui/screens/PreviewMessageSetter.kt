/*
 * Callback that stores the given message in the preview state, replacing any earlier one. It never
 * clears the state.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

internal class PreviewMessageSetter(
    private val previewMessage: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        previewMessage.value = msg
    }
}
