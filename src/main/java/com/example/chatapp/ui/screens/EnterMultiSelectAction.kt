/*
 * Turns on multi-select mode with this message as the only selected one.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

class EnterMultiSelectAction(
    private val message: Message,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        isMultiSelectMode.value = true
        // The set is replaced rather than added to, so any earlier selection is cleared.
        selectedMessages.value = setOf(message.id)
    }
}
