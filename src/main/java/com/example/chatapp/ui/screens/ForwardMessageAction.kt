/*
 * Forwards a message by passing only its id to the supplied callback.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

class ForwardMessageAction(
    private val onForward: (String) -> Unit,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        onForward(message.id)
    }
}
