/*
 * Wraps startBurnView as a callback that takes a message, binding the coroutine scope, the preview
 * state and the countdown state it receives.
 */
package com.example.chatapp.ui.screens

import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Message
import kotlinx.coroutines.CoroutineScope

class StartBurnViewAction(
    private val scope: CoroutineScope,
    private val burnPreviewMessage: MutableState<Message?>,
    private val burnCountdown: MutableState<Int>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        startBurnView(scope, burnPreviewMessage, burnCountdown, msg)
    }
}
