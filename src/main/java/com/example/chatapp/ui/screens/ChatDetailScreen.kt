/*
 * Draws one chat: a scrollable list of messages, an optional quote bar, a text input and
 * full-screen overlays for image previews and burn-after-read messages. All UI state lives in
 * remembered MutableStates that are passed to the row builder, so rows change the same state that
 * the screen reads. Loading goes through MessagePollingService, with a first refresh and then
 * polling every two seconds for as long as the chat id stays the same. A local store is opened for
 * the screen and closed when the screen leaves composition.
 */
package com.example.chatapp.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.example.chatapp.data.*
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.util.TimeFormat
import java.net.URL
import kotlinx.coroutines.*

internal val burnedMessageIds = mutableStateListOf<String>()

/**
 * remember has no keys, so the initial value is set once per call site and kept across
 * recompositions.
 */
@Composable
private fun <T> state(value: T) = remember { mutableStateOf(value) }

@Composable
fun ChatDetailScreen(
    chat: Chat,
    onForward: (String) -> Unit,
    onFriendDetail: (phone: String, from: String) -> Unit,
    onGroupDetail: (groupId: String) -> Unit,
    onPostDetail: (postId: String) -> Unit
) {
    val context = LocalContext.current
    val localRepo = remember { LocalMessageRepository(context) }
    // Closes the SQLite helper when the screen leaves composition, so the store remembered above
    // does not stay open.
    DisposableEffect(localRepo) { onDispose { localRepo.close() } }
    val coroutineScope = rememberCoroutineScope { Dispatchers.Main }
    val keyboardController = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val messagesState = state(emptyList<Message>())
    val selectedMessagesState = state(emptySet<String>())
    val isMultiSelectModeState = state(false)
    val previewMessageState = state<Message?>(null)
    val burnPreviewMessageState = state<Message?>(null)
    val burnCountdownState = state(0)
    val burnedPreviewMessageState = state<Message?>(null)
    val quoteMessageState = state<QuoteMessage?>(null)
    val inputTextState = state("")
    val isInitialLoadState = state(true)
    val isLoadingState = state(false)
    val suppressKeyboardHideState = state(false)
    val isAtBottomState = state(true)

    LaunchedEffect(
        chat.id,
        block = ChatDetailMessagesEffect(chat, coroutineScope, isInitialLoadState, isAtBottomState, messagesState, listState, suppressKeyboardHideState)
    )
    // loadMessages only launches its refresh in coroutineScope, so polling starts at once and its
    // first refresh comes two seconds later; poll never returns, so the loop runs until chat.id
    // changes or the screen leaves.
    LaunchedEffect(chat.id) {
        loadMessages(coroutineScope, chat, localRepo, listState, isInitialLoadState, isLoadingState, messagesState, suppressKeyboardHideState)
        MessagePollingService.poll(chat.id, localRepo)
    }
    LaunchedEffect(listState) {
        // Reading both values in one snapshotFlow emits on a change to either; the list counts as
        // at the bottom when it cannot scroll any further forward.
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }.collect { (scrolling, canScrollForward) ->
            isAtBottomState.value = !canScrollForward
            // A scroll by the user hides the keyboard, unless suppressKeyboardHide is set.
            if (scrolling && !suppressKeyboardHideState.value) keyboardController?.hide()
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column {
            if (isMultiSelectModeState.value) Row {
                BasicText("已选择 ${selectedMessagesState.value.size} 条")
                ActionText("取消") {
                    isMultiSelectModeState.value = false
                    selectedMessagesState.value = emptySet()
                }
            }
            if (isLoadingState.value) BasicText("加载中…")
            val items = messagesState.value
            val content = ChatDetailItemContent(
                items, messagesState, chat, onForward, keyboardController, onFriendDetail, onGroupDetail, onPostDetail,
                coroutineScope, selectedMessagesState, isMultiSelectModeState, previewMessageState, burnPreviewMessageState,
                burnCountdownState, burnedPreviewMessageState, localRepo, context, quoteMessageState, inputTextState, listState,
                isInitialLoadState, isLoadingState, suppressKeyboardHideState
            )
            // Rows are keyed by message id, so a row keeps its remembered state, such as an open
            // action menu, when messages are added above it.
            LazyColumn(Modifier.weight(1f), listState) {
                items(
                    items.size,
                    key = DefaultIndexedItemKey({ _, message -> (message as Message).id }, items),
                    contentType = ChatDetailItemContentType(items)
                ) { index -> content(this, index) }
            }
            quoteMessageState.value?.let { quote ->
                Row {
                    BasicText("${quote.senderName}: ${quote.content}")
                    ActionText("取消引用") { quoteMessageState.value = null }
                }
            }
            BasicTextField(inputTextState.value, { inputTextState.value = it }, Modifier.fillMaxWidth().background(Color.White).padding(12.dp))
        }
        previewMessageState.value?.let { Overlay({ previewMessageState.value = null }, image = it.content) }
        // This overlay ignores taps and closes only when the countdown in startBurnView ends.
        burnPreviewMessageState.value?.let { Overlay({}, "${it.content}\n${burnCountdownState.value} 秒后焚毁") }
        burnedPreviewMessageState.value?.let { Overlay({ burnedPreviewMessageState.value = null }, "该消息已焚毁") }
    }
}

@Composable
private fun Overlay(onClick: () -> Unit, text: String = "", image: String? = null) {
    // Downloads and decodes the image off the main thread and restarts when image changes; any
    // failure leaves the bitmap null, so only the text shows.
    val bitmap by produceState<Bitmap?>(null, image) {
        if (image != null) value = withContext(Dispatchers.IO) { runCatching { URL(image).openStream().use(BitmapFactory::decodeStream) }.getOrNull() }
    }
    Column(Modifier.fillMaxSize().background(Color.White).clickable(onClick = onClick), Arrangement.Center, Alignment.CenterHorizontally) {
        bitmap?.let { Image(it.asImageBitmap(), "图片") }
        BasicText(text)
    }
}

/** A time above the first message and after a gap of over five minutes. */
internal fun shouldShowTime(message: Message, prev: Message?): Boolean {
    val time = TimeFormat.parseTime(message.sendTime)
    val prevTime = prev?.let { TimeFormat.parseTime(it.sendTime) }
    // A time is shown when there is no previous message, when either time fails to parse, or when
    // the gap is over 300000 ms; for example, 10:00:00 followed by 10:05:00 is exactly five
    // minutes and shows no time, while 10:05:01 shows one.
    return prevTime == null || time == null || time.time - prevTime.time > 5 * 60 * 1000L
}

@Composable
internal fun TimeSeparator(time: String) = BasicText(time, Modifier.padding(4.dp))

internal fun startBurnView(scope: CoroutineScope, burnPreview: MutableState<Message?>, burnCountdown: MutableState<Int>, msg: Message) {
    burnPreview.value = msg
    scope.launch {
        // Counts 5, 4, 3, 2, 1 with one second each, so the preview stays about five seconds;
        // after that the id goes into the shared burnedMessageIds, which every row reads.
        for (seconds in 5 downTo 1) {
            burnCountdown.value = seconds
            delay(1000L)
        }
        burnPreview.value = null
        burnedMessageIds += msg.id
    }
}

internal fun loadMessages(
    scope: CoroutineScope,
    chat: Chat,
    localRepo: LocalMessageRepository,
    listState: LazyListState,
    isInitialLoad: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    suppressKeyboardHide: MutableState<Boolean>,
    isSilentRefresh: Boolean = false
) {
    scope.launch {
        // A silent refresh keeps the loading text hidden, and in both cases the text is cleared
        // once the refresh finishes.
        isLoading.value = !isSilentRefresh
        MessagePollingService.refresh(chat.id, localRepo)
        isLoading.value = false
    }
}
