package com.example.chatapp

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.chatapp.data.Chat
import com.example.chatapp.data.User
import com.example.chatapp.ui.screens.ChatDetailScreen

/** Shows the chat that the extras "chatId" and "name" (the other person's) name. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val chat = Chat(intent.getStringExtra("chatId").orEmpty(), User(intent.getStringExtra("name").orEmpty()))
        title = chat.user.name
        // The screens that these open are not part of this app.
        val show = { text: String -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
        setContent {
            ChatDetailScreen(chat, { show("转发 $it") }, { phone, from -> show("好友 $phone $from") }, { show("群聊 $it") }, { show("帖子 $it") })
        }
    }
}
