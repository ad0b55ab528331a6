/*
 * Renders one message as a sender name above a bubble of text, whose taps and long presses hand
 * the message to the given callbacks. One when picks the bubble text and the tap action. It checks
 * in priority order: recalled, failed upload, burned, burn-after-read, then the message type. A
 * long press opens copy, forward, quote, select and delete, plus recall for the user's own
 * messages. Recalled messages offer re-editing, and failed uploads offer retry and delete.
 */
package com.example.chatapp.ui.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.chatapp.data.*
import com.example.chatapp.data.MessageType.*
import com.example.chatapp.ui.components.UploadManager
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageItem(
    message: Message,
    currentUserName: String,
    chatName: String,
    onPreview: (Message) -> Unit,
    onBurn: (Message) -> Unit,
    onBurnedPreview: (Message) -> Unit,
    onPlayVoice: (Message) -> Unit,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onRecall: () -> Unit,
    onSelect: () -> Unit,
    onQuote: () -> Unit,
    onDelete: () -> Unit,
    onReedit: (String) -> Unit,
    onRetry: (Message) -> Unit,
    onDeleteFailed: (Message) -> Unit,
    isSelected: Boolean,
    isMultiSelectMode: Boolean,
    onToggleSelect: () -> Unit,
    onFriendDetail: (phone: String, from: String) -> Unit,
    onGroupDetail: (groupId: String) -> Unit,
    onPostDetail: (postId: String) -> Unit,
    coroutineScope: CoroutineScope
) {
    // Keyed by message id, so an open menu is dropped when this slot shows a different message.
    var showActions by remember(message.id) { mutableStateOf(false) }
    val isFailed = message.id in UploadManager.failedMessages
    // Splitting on | serves the VOICE url|seconds and FRIEND phone|from forms; for example, a
    // voice content ending in |3 shows 3 seconds, and a missing second part shows as an empty
    // string.
    val parts = message.content.split("|")
    val (text, onTap) = when {
        message.isRecalled -> "该消息已被撤回" to null
        isFailed -> (if (message.type == VIDEO) "[视频] 发送失败" else "[图片] 发送失败") to null
        // Order matters: a burn-after-read message that is also recalled or failed shows that
        // state instead, and the burned check comes before the unread burn label.
        message.isBurnAfterRead && message.id in burnedMessageIds -> "[已焚毁]" to { onBurnedPreview(message) }
        message.isBurnAfterRead -> "[阅后即焚] 点击查看" to { onBurn(message) }
        message.type == IMAGE -> "[图片]" to { onPreview(message) }
        message.type == VOICE -> "[语音] ${parts.getOrElse(1) { "" }}秒" to { onPlayVoice(message) }
        message.type == FRIEND -> "[名片] ${parts[0]}" to { onFriendDetail(parts[0], parts.getOrElse(1) { "" }) }
        message.type == GROUP -> "[群聊] ${message.content}" to { onGroupDetail(message.content) }
        message.type == POST -> "[帖子] ${message.content}" to { onPostDetail(message.content) }
        message.type == VIDEO -> "[视频]" to null
        else -> message.content to null
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (isSelected) Color(0xFFBBDEFB) else Color.Transparent)
            .combinedClickable(
                onClick = { if (isMultiSelectMode) onToggleSelect() else onTap?.invoke() },
                onLongClick = { showActions = !isMultiSelectMode && !message.isRecalled && !isFailed }
            )
            .padding(8.dp),
        horizontalAlignment = if (message.isSelf) Alignment.End else Alignment.Start
    ) {
        BasicText(if (message.isSelf) currentUserName else chatName)
        BasicText(text, Modifier.background(if (message.isSelf) Color(0xFF95EC69) else Color.White).padding(8.dp))
        Row {
            if (message.isRecalled) {
                // Re-editing is offered only when RecallManager kept text for this id.
                RecallManager.getInstance(LocalContext.current).getRecalledContent(message.id)?.let { ActionText("重新编辑") { onReedit(it) } }
            }
            if (isFailed) {
                ActionText("重试") { onRetry(message) }
                ActionText("删除") { onDeleteFailed(message) }
            }
            if (showActions) {
                val actions = listOf("复制" to onCopy, "转发" to onForward, "引用" to onQuote, "多选" to onSelect, "删除" to onDelete)
                (if (message.isSelf) actions + ("撤回" to onRecall) else actions).forEach { (label, action) ->
                    ActionText(label) {
                        // The menu closes before the action runs.
                        showActions = false
                        action()
                    }
                }
            }
        }
    }
}

@Composable
internal fun ActionText(label: String, onClick: () -> Unit) {
    BasicText(label, Modifier.clickable(onClick = onClick).padding(6.dp))
}
