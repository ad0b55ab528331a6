package com.example.chatapp.data

data class User(val name: String)

data class Chat(val id: String, val user: User)

enum class MessageType { TEXT, IMAGE, VIDEO, VOICE, FRIEND, GROUP, POST }

/** sendTime: "yyyy-MM-dd HH:mm:ss"; content of VOICE: "url|seconds", FRIEND: "phone|from", GROUP and POST: the id. */
data class Message(
    val id: String, val content: String, val sendTime: String, val type: MessageType, val senderId: String,
    val senderName: String, val isSelf: Boolean, val isBurnAfterRead: Boolean, val isRecalled: Boolean
)

data class QuoteMessage(val id: String, val content: String, val senderId: String, val senderName: String, val isFromSelf: Boolean)
