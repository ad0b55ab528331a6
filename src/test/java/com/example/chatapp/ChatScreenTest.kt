package com.example.chatapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.example.chatapp.data.Message
import com.example.chatapp.data.MessageType
import com.example.chatapp.ui.screens.shouldShowTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatScreenTest : ChatTest() {
    private fun sendAll() {
        for (i in 0..9) if (i % 2 == 0) fromFriend("消息$i", sendTime = "2026-12-15 10:0$i:00") else fromMe("消息$i", "2026-12-15 10:0$i:00")
        fromFriend("消息10", sendTime = "2026-12-16 09:00:00")
        fromMe("消息11", "2026-12-16 09:01:00")
    }

    @Test fun showsMessagesInTimeOrderScrolledToNewest() {
        sendAll()
        open("消息11")
        compose.onNodeWithText("消息11").assertIsDisplayed()
        compose.onNodeWithText("2026-12-16 09:00:00").assertIsDisplayed()
        waitUntilShown("2026-12-16 09:01:00", shown = false)
        waitUntilShown("消息0", shown = false)
        val top = { text: String -> compose.onNodeWithText(text).getUnclippedBoundsInRoot().top }
        assertTrue(top("消息9") < top("消息10") && top("消息10") < top("消息11"))
        val labels = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().size }
        assertTrue(labels("我") > 1 && labels("小明") > 1) // the title is 小明 too
    }

    @Test fun newServerMessageAppearsAndListFollows() {
        sendAll()
        open("消息11")
        fromFriend("新消息")
        waitFor { runCatching { compose.onNodeWithText("新消息").assertIsDisplayed() }.isSuccess }
    }

    @Test fun timeShownOnFirstRowAndAfterLargeGap() {
        fun at(time: String) = Message("m", "", time, MessageType.TEXT, "me", "我", isSelf = true)
        assertTrue(shouldShowTime(at("2026-12-15 10:00:00"), null))
        assertEquals(false, shouldShowTime(at("2026-12-15 10:05:00"), at("2026-12-15 10:00:00")))
        assertTrue(shouldShowTime(at("2026-12-15 10:05:01"), at("2026-12-15 10:00:00")))
        assertTrue(shouldShowTime(at("昨天"), at("2026-12-15 10:00:00")))
    }
}
