/*
 * Holds one StateFlow of message rows per chat id and refills it from the server and the local
 * store. refresh saves the server's rows when the fetch succeeds. It then publishes the chat's
 * failed uploads merged with the stored rows. poll repeats refresh every two seconds until its
 * coroutine is cancelled.
 */
package com.example.chatapp.service

import com.example.chatapp.data.local.*
import com.example.chatapp.network.*
import com.example.chatapp.ui.components.UploadManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

object MessagePollingService {
    private val flows = ConcurrentHashMap<String, MutableStateFlow<List<MessageEntity>>>()

    fun getChatMessagesFlow(chatId: String) = flows.getOrPut(chatId) { MutableStateFlow(emptyList()) }

    fun removeMessageFromFlow(chatId: String, messageId: String) =
        getChatMessagesFlow(chatId).update { list -> list.filter { it.id != messageId } }

    fun updateMessageInFlow(chatId: String, messageId: String, transform: (MessageEntity) -> MessageEntity) =
        getChatMessagesFlow(chatId).update { list -> list.map { if (it.id == messageId) transform(it) else it } }

    suspend fun refresh(chatId: String, localRepo: LocalMessageRepository) = withContext(Dispatchers.IO) {
        val result = UserRepository.getMessages(chatId)
        if (result is Result.Success) localRepo.saveMessages(result.data)
        val failed = UploadManager.failedMessages.values.filter { it.chatId == chatId }
        // associateBy keeps the last value for each id but the first position, so a stored row
        // replaces a failed upload with the same id, and failed uploads stay at the front.
        getChatMessagesFlow(chatId).value = (failed + localRepo.getMessages(chatId)).associateBy { it.id }.values.toList()
    }

    suspend fun poll(chatId: String, localRepo: LocalMessageRepository) {
        while (true) {
            delay(2000L)
            refresh(chatId, localRepo)
        }
    }
}
