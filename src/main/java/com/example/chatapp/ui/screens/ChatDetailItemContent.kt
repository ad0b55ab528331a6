/*
 * Renders one row of the chat detail message list: an optional time separator above a MessageItem
 * whose callbacks are action objects built from the states held by this instance. The screen
 * creates one instance with the shared Compose states, scope, repository and context, then calls
 * it for each index inside a lazy item scope. Reading selectedMessagesState and
 * isMultiSelectModeState during composition makes the row recompose when selection changes.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.QuoteMessage
import com.example.chatapp.data.local.LocalMessageRepository
import kotlinx.coroutines.CoroutineScope

/**
 * ChatDetailScreen 中 itemsIndexed 的条目内容 lambda 提取为具名类
 *
 * 捕获消息列表、多选状态、预览/阅后即焚状态、输入框状态等外部 State，
 * 为每条消息渲染可选的时间分隔线和 MessageItem。
 */
internal class ChatDetailItemContent(
    val items: List<Message>,
    val messagesState: MutableState<List<Message>>,
    val chat: Chat,
    val onForward: (String) -> Unit,
    val keyboardController: SoftwareKeyboardController?,
    val onFriendDetail: (phone: String, from: String) -> Unit,
    val onGroupDetail: (groupId: String) -> Unit,
    val onPostDetail: (postId: String) -> Unit,
    val coroutineScope: CoroutineScope,
    val selectedMessagesState: MutableState<Set<String>>,
    val isMultiSelectModeState: MutableState<Boolean>,
    val previewMessageState: MutableState<Message?>,
    val burnPreviewMessageState: MutableState<Message?>,
    val burnCountdownState: MutableState<Int>,
    val burnedPreviewMessageState: MutableState<Message?>,
    val localRepo: LocalMessageRepository,
    val context: Context,
    val quoteMessageState: MutableState<QuoteMessage?>,
    val inputTextState: MutableState<String>,
    val listState: LazyListState,
    val isInitialLoadState: MutableState<Boolean>,
    val isLoadingState: MutableState<Boolean>,
    val suppressKeyboardHideState: MutableState<Boolean>
) {
    /**
     * Being an operator invoke, an instance can be called like the item content lambda, with the
     * item scope and its index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // The previous message comes from messagesState.value, not from items. At index 0 the
        // lookup is getOrNull(-1), which yields null, as does any index past that list's end.
        val prevMessage = messagesState.value.getOrNull(index - 1)
        // showTime decides only whether TimeSeparator is drawn; the message row itself is always
        // emitted.
        val showTime = shouldShowTime(message, prevMessage)

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (showTime) {
                // The separator shows the current message's sendTime, so it sits above the first
                // message of a time group.
                TimeSeparator(time = message.sendTime)
            }
            // Callbacks built without remember keys, such as PreviewMessageSetter and
            // InputTextSetter, are kept for the life of this item slot. Those keyed on message,
            // chat, onForward or keyboardController are rebuilt when a key changes. The
            // unremembered actions, such as copy, recall, delete and retry, are recreated on every
            // recomposition. isSelected is true when message.id is in the selected set.
            MessageItem(
                message = message,
                currentUserName = "我",
                chatName = chat.user.name,
                onPreview = remember { PreviewMessageSetter(previewMessageState) },
                onBurn = StartBurnViewAction(coroutineScope, burnPreviewMessageState, burnCountdownState),
                onBurnedPreview = remember { SetBurnedPreviewAction(burnedPreviewMessageState) },
                onPlayVoice = PlayVoiceMessageAction(coroutineScope, localRepo),
                onCopy = CopyMessageAction(context, message),
                onForward = remember(onForward, message) { ForwardMessageAction(onForward, message) },
                onRecall = RecallMessageAction(coroutineScope, message, context, localRepo, chat),
                onSelect = remember(message) { EnterMultiSelectAction(message, isMultiSelectModeState, selectedMessagesState) },
                onQuote = remember(message, keyboardController) { ReplyToMessageAction(message, keyboardController, quoteMessageState) },
                onDelete = DeleteMessageAction(coroutineScope, message, chat, localRepo, context),
                onReedit = remember { InputTextSetter(inputTextState) },
                onRetry = RetryMessageAction(context, chat, coroutineScope, localRepo, listState, isInitialLoadState, isLoadingState, messagesState, suppressKeyboardHideState),
                onDeleteFailed = remember(chat) { DeleteFailedMessageHandler(chat) },
                isSelected = selectedMessagesState.value.contains(message.id),
                isMultiSelectMode = isMultiSelectModeState.value,
                onToggleSelect = remember(message) { ToggleMessageSelectionAction(message, selectedMessagesState) },
                onFriendDetail = onFriendDetail,
                onGroupDetail = onGroupDetail,
                onPostDetail = onPostDetail,
                coroutineScope = coroutineScope
            )
        }
    }
}
