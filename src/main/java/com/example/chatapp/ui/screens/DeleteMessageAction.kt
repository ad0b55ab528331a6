/*
 * Deletes one message on the server in a coroutine. Only after success does it drop the message
 * from the live polling flow, soft-delete the local copy and show a confirmation toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageAction(
    private val scope: CoroutineScope,
    private val message: Message,
    private val chat: Chat,
    private val localRepo: LocalMessageRepository,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Any non-Success result goes to the else branch.
            when (val result = UserRepository.deleteMessage(message.id)) {
                is Result.Success -> {
                    // Local state changes only after the server confirms, so a failed call leaves
                    // the flow and the local copy untouched.
                    MessagePollingService.removeMessageFromFlow(chat.id, message.id)
                    localRepo.softDeleteMessageById(message.id)
                    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Shows the Error's message if there is one, otherwise fixed fallback text.
                    Toast.makeText(context, (result as? Result.Error)?.message ?: "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
