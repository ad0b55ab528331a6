/*
 * Retries a failed media upload, treating the message content as a local file path. VIDEO messages
 * go to the video upload manager, and every other type goes to image upload. The image upload's
 * completion callback reloads messages into the screen's shared state. A missing file only
 * produces a toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.ui.components.ImageUploadManager
import com.example.chatapp.ui.components.VideoUploadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class RetryMessageAction(
    private val context: Context,
    private val chat: Chat,
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository,
    private val listState: LazyListState,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val suppressKeyboardHide: MutableState<Boolean>
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // The message content is used directly as the file path.
        val file = File(msg.content)
        if (file.exists()) {
            // Only VIDEO takes this branch, and any other type is retried as an image.
            if (msg.type == MessageType.VIDEO) {
                // Unlike the image branch, no reload callback is passed here.
                VideoUploadManager.getInstance()
                    .retryVideoUpload(context, msg.id, file, null, 0, chat.id, isGroup = false)
            } else {
                ImageUploadManager.getInstance()
                    .retryImageUpload(
                        context, msg.id, file, chat.id, isGroup = false,
                        isBurnAfterRead = msg.isBurnAfterRead
                    ) {
                        // Reloads into the same state objects the screen holds, flagged as a
                        // silent refresh.
                        loadMessages(scope, chat, localRepo, listState, isInitialLoad, isLoading, messages, suppressKeyboardHide, isSilentRefresh = true)
                    }
            }
        } else {
            // No upload is attempted, and the message is left unchanged.
            Toast.makeText(context, "本地文件已丢失", Toast.LENGTH_SHORT).show()
        }
    }
}
