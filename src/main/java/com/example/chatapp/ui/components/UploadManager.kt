/*
 * Retries or discards earlier failed uploads, which wait in a shared map keyed by message id. A
 * successful retry removes the entry and puts the server's reply into the message in the chat's
 * flow as its content. It then calls onDone. A failed retry leaves everything as it was. The image
 * and video objects differ in the type name they send, and the video one always sends burn as
 * false.
 */
package com.example.chatapp.ui.components

import android.content.Context
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.local.MessageEntity
import com.example.chatapp.network.*
import com.example.chatapp.service.MessagePollingService
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.*

/** Sends files to the chat server; keeps failed uploads, whose content is the file's path. */
abstract class UploadManager(private val type: MessageType) {
    protected fun retry(id: String, file: File, chatId: String, isBurnAfterRead: Boolean, onDone: () -> Unit) {
        // MainScope is not tied to any screen, so a retry keeps running after the chat closes.
        MainScope().launch {
            val result = UserRepository.uploadFile(chatId, id, type.name, file, isBurnAfterRead)
            if (result is Result.Success) {
                failedMessages.remove(id)
                MessagePollingService.updateMessageInFlow(chatId, id) { it.copy(content = result.data) }
                onDone()
            }
        }
    }

    protected fun deleteFailed(id: String, chatId: String) {
        failedMessages.remove(id)
        MessagePollingService.removeMessageFromFlow(chatId, id)
    }

    companion object {
        /**
         * Shared by every subclass and read by MessagePollingService.refresh and MessageItem; each
         * entry's content is the local file path.
         */
        val failedMessages: MutableMap<String, MessageEntity> = ConcurrentHashMap()
    }
}

object ImageUploadManager : UploadManager(MessageType.IMAGE) {
    fun getInstance() = this

    fun retryImageUpload(context: Context, id: String, file: File, chatId: String, isGroup: Boolean, isBurnAfterRead: Boolean, onDone: () -> Unit) =
        retry(id, file, chatId, isBurnAfterRead, onDone)

    fun deleteFailedImage(id: String, chatId: String) = deleteFailed(id, chatId)
}

object VideoUploadManager : UploadManager(MessageType.VIDEO) {
    fun getInstance() = this

    fun retryVideoUpload(context: Context, id: String, file: File, thumbnail: File?, duration: Int, chatId: String, isGroup: Boolean) =
        retry(id, file, chatId, false) {}

    fun deleteFailedVideo(id: String, chatId: String) = deleteFailed(id, chatId)
}
