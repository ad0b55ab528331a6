package com.example.chatapp

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.network.UserRepository
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChatServer

/** Opens MainActivity on a chat held by the stand-in chat server. */
@RunWith(AndroidJUnit4::class)
abstract class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    val server = ChatServer()
    val chatId = UUID.randomUUID().toString()
    val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun pointAppAtServer() {
        UserRepository.baseUrl = server.url
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        server.stop()
    }

    fun fromFriend(content: String, type: String = "TEXT", sendTime: String = now(), burn: Boolean = false) =
        server.add(chatId, "friend", "小明", content, type, sendTime, burn)

    fun fromMe(content: String, sendTime: String = now()) = server.add(chatId, "me", "我", content, sendTime = sendTime)

    fun now(minutesAgo: Int = 0) = ChatServer.FORMAT.format(System.currentTimeMillis() - minutesAgo * 60_000L)

    fun open(waitFor: String) {
        val intent = Intent(context, MainActivity::class.java).putExtra("chatId", chatId).putExtra("name", "小明")
        scenario = ActivityScenario.launch(intent)
        waitUntilShown(waitFor)
    }

    fun waitUntilShown(text: String, shown: Boolean = true) =
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Long-presses the message, then picks the action. */
    fun act(message: String, action: String) {
        compose.onNodeWithText(message).performTouchInput { longClick() }
        click(action)
        compose.waitForIdle()
    }

    /** Lets the main looper's clock run until [condition] holds. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        compose.waitForIdle()
        condition()
    }

    fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
}
