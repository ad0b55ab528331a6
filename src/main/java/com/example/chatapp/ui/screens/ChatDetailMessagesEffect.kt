/*
 * Collects the polling service's message flow for one chat, maps each emitted list to domain
 * messages sorted by send time, and publishes it to the shared messages state. The scroll decision
 * is taken before that state changes, so the first emission, or any emission while the user is at
 * the bottom, scrolls to the newest message in the outer scope. invoke suspends for as long as the
 * flow keeps emitting.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.toDomain
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ChatDetailMessagesEffect(
    private val chat: Chat,
    private val scope: CoroutineScope,
    private val isInitialLoad: MutableState<Boolean>,
    private val isAtBottom: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val listState: LazyListState,
    private val suppressKeyboardHide: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(flowScope: CoroutineScope) {
        MessagePollingService.getChatMessagesFlow(chat.id).collect { list ->
            val sorted = list.map { it.toDomain() }.sortedBy { it.sendTime }
            // Read before the list is replaced and before isInitialLoad is cleared, so the first
            // emission scrolls even when isAtBottom is false.
            val shouldScroll = isInitialLoad.value || isAtBottom.value
            messages.value = sorted

            // Cleared after every emission, so only the first list forces a scroll.
            isInitialLoad.value = false

            // 滚动到底部期间暂停键盘收起
            if (shouldScroll && messages.value.isNotEmpty()) {
                // Launched rather than awaited, so collection keeps running while the scroll
                // animates.
                scope.launch {
                    suppressKeyboardHide.value = true
                    delay(50L)
                    // Size is re-read after the delay, so a newer emission moves the target, e.g.
                    // 12 messages gives index 11.
                    val lastIndex = messages.value.size - 1
                    listState.animateScrollToItem(lastIndex.coerceAtLeast(0))
                    // Suppression is held for a further 350 ms after the animation returns.
                    delay(350L)
                    suppressKeyboardHide.value = false
                }
            }
        }
    }
}
