package com.example.chatapp.service

import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.data.local.MessageEntity
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.components.UploadManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Polls the chat server while a chat is open, stores what it gets and feeds each chat's message flow. */
object MessagePollingService {
    private val flows = ConcurrentHashMap<String, MutableStateFlow<List<MessageEntity>>>()

    fun getChatMessagesFlow(chatId: String) = flows.getOrPut(chatId) { MutableStateFlow(emptyList()) }

    fun removeMessageFromFlow(chatId: String, messageId: String) =
        getChatMessagesFlow(chatId).update { list -> list.filter { it.id != messageId } }

    fun updateMessageInFlow(chatId: String, messageId: String, transform: (MessageEntity) -> MessageEntity) =
        getChatMessagesFlow(chatId).update { list -> list.map { if (it.id == messageId) transform(it) else it } }

    /** Fetches the chat into the store, then shows the store and the failed uploads. */
    suspend fun refresh(chatId: String, localRepo: LocalMessageRepository) {
        val result = UserRepository.getMessages(chatId)
        if (result is Result.Success) localRepo.saveMessages(result.data)
        val failed = UploadManager.failedMessages.values.filter { it.chatId == chatId }
        // A retried upload can be on the server before it leaves the failed ones: the stored copy wins.
        getChatMessagesFlow(chatId).value = (failed + localRepo.getMessages(chatId)).associateBy { it.id }.values.toList()
    }

    /** Runs until the caller is cancelled, i.e. while the chat is open. */
    suspend fun poll(chatId: String, localRepo: LocalMessageRepository) {
        while (true) {
            delay(2000L)
            refresh(chatId, localRepo)
        }
    }
}
