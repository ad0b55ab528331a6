/*
 * Deletes a message whose upload failed, choosing the video or the image upload manager by message
 * type and passing this chat's id with the message id.
 */
package com.example.chatapp.ui.screens

import com.example.chatapp.data.Chat
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.ui.components.ImageUploadManager
import com.example.chatapp.ui.components.VideoUploadManager

class DeleteFailedMessageHandler(
    private val chat: Chat
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        if (msg.type == MessageType.VIDEO) {
            VideoUploadManager.getInstance().deleteFailedVideo(msg.id, chat.id)
        } else {
            ImageUploadManager.getInstance().deleteFailedImage(msg.id, chat.id)
        }
    }
}
