package com.example.chatapp.ui.components

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.MessageType
import com.example.chatapp.data.local.MessageEntity
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Sends files to the chat server; keeps the messages whose upload failed, their content the file's path. */
abstract class UploadManager(private val type: MessageType) {
    protected fun retry(context: Context, id: String, file: File, chatId: String, isBurnAfterRead: Boolean, onDone: () -> Unit) {
        MainScope().launch {
            when (val result = UserRepository.uploadFile(chatId, id, type.name, file, isBurnAfterRead)) {
                is Result.Success -> {
                    failedMessages.remove(id)
                    MessagePollingService.updateMessageInFlow(chatId, id) { it.copy(content = result.data) }
                    onDone()
                }
                is Result.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    protected fun deleteFailed(id: String, chatId: String) {
        failedMessages.remove(id)
        MessagePollingService.removeMessageFromFlow(chatId, id)
    }

    companion object {
        val failedMessages: MutableMap<String, MessageEntity> = ConcurrentHashMap()
    }
}

object ImageUploadManager : UploadManager(MessageType.IMAGE) {
    fun getInstance() = this

    fun retryImageUpload(context: Context, id: String, file: File, chatId: String, isGroup: Boolean, isBurnAfterRead: Boolean, onDone: () -> Unit) =
        retry(context, id, file, chatId, isBurnAfterRead, onDone)

    fun deleteFailedImage(id: String, chatId: String) = deleteFailed(id, chatId)
}

object VideoUploadManager : UploadManager(MessageType.VIDEO) {
    fun getInstance() = this

    fun retryVideoUpload(context: Context, id: String, file: File, thumbnail: File?, duration: Int, chatId: String, isGroup: Boolean) =
        retry(context, id, file, chatId, false) {}

    fun deleteFailedVideo(id: String, chatId: String) = deleteFailed(id, chatId)
}
