/*
 * Toggles one message in the selection, adding its id if it is absent and removing it if it is
 * present.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message

class ToggleMessageSelectionAction(
    private val message: Message,
    private val selectedMessages: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned instead of changing the old one in place, so the state holder sees
        // a new value.
        selectedMessages.value = if (selectedMessages.value.contains(message.id)) {
            selectedMessages.value - message.id
        } else {
            selectedMessages.value + message.id
        }
    }
}
