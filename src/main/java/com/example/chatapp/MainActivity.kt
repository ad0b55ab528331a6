package com.example.chatapp

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.chatapp.data.Chat
import com.example.chatapp.data.User
import com.example.chatapp.ui.screens.ChatDetailScreen

/** Shows the chat that the Intent names: extras "chatId" and "name" (the other person's). */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val chat = Chat(intent.getStringExtra("chatId").orEmpty(), User(intent.getStringExtra("name").orEmpty()))
        // The forward, friend, group and post screens are not part of this app yet.
        val show = { text: String -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
        setContent {
            ChatDetailScreen(
                chat,
                onForward = { show("转发 $it") },
                onFriendDetail = { phone, from -> show("好友 $phone $from") },
                onGroupDetail = { show("群聊 $it") },
                onPostDetail = { show("帖子 $it") }
            )
        }
    }
}
