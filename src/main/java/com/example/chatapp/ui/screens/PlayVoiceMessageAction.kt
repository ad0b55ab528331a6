/*
 * Plays a voice message in a coroutine, using a local copy obtained through the repository when
 * there is one and the remote URL otherwise.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message
import com.example.chatapp.data.local.LocalMessageRepository
import com.example.chatapp.util.VoicePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayVoiceMessageAction(
    private val scope: CoroutineScope,
    private val localRepo: LocalMessageRepository
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        // The voice URL is the first '|'-separated part of the content
        val voiceUrl = msg.content.split("|").getOrNull(0) ?: ""
        // For content "a.mp3|12" the URL is "a.mp3". Content that is empty, or that starts with
        // '|', yields an empty URL, and nothing happens.
        if (voiceUrl.isNotEmpty()) {
            scope.launch {
                val localPath = localRepo.downloadVoiceIfNeeded(msg.id, voiceUrl)
                // When the repository returns null, the remote URL is played directly.
                VoicePlayer().play(localPath ?: voiceUrl)
            }
        }
    }
}
