/*
 * Recalls a message the user sent. It first checks that the message is at most two minutes old,
 * then asks the server to recall it. On success it marks the message recalled in the recall
 * manager, the local repository and this chat's live message flow. A late attempt or a server
 * error only shows a toast.
 */
package com.example.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.RecallManager
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.network.Result
import com.example.chatapp.network.UserRepository
import com.example.chatapp.service.MessagePollingService
import com.example.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RecallMessageAction(
    private val scope: CoroutineScope,
    private val message: Message,
    private val context: Context,
    private val localRepo: LocalMessageRepository,
    private val chat: Chat
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val recallTime = TimeFormat.parseTime(message.sendTime)
            // The limit is 120 000 ms, so a message sent 150 000 ms ago is refused. If the send
            // time cannot be parsed, the check is skipped and the request is still sent.
            if (recallTime != null && System.currentTimeMillis() - recallTime.time > 2 * 60 * 1000L) {
                Toast.makeText(context, "只能撤回2分钟内的消息", Toast.LENGTH_SHORT).show()
                return@launch
            }
            when (val result = UserRepository.recallMessage(message.id)) {
                is Result.Success -> {
                    RecallManager.getInstance(context).handleRecall(message.id)
                    localRepo.updateMessageRecalled(message.id, true)
                    // The in-memory copy also gets placeholder text, so the screen no longer shows
                    // the original content.
                    MessagePollingService.updateMessageInFlow(chat.id, message.id) { m ->
                        m.copy(isRecalled = true, content = "该消息已被撤回")
                    }
                    Toast.makeText(context, "已撤回", Toast.LENGTH_SHORT).show()
                }
                is Result.Error -> {
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
