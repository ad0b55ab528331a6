package com.example.chatapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.example.chatapp.data.local.MessageEntity
import com.example.chatapp.ui.components.UploadManager
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class MediaMessagesTest : ChatTest() {
    private fun failed(type: String, path: String) = UUID.randomUUID().toString().also {
        UploadManager.failedMessages[it] = MessageEntity(it, chatId, path, now(), type, "me", "我", false, false)
    }

    private fun file(name: String) = File(context.filesDir, name).apply { writeText(name) }.path

    @Test fun imagePreviewShowsTheImageFromTheServer() {
        server.files["f"] = "png".toByteArray()
        fromFriend("${server.url}/files/f", "IMAGE")
        fromFriend("甲")
        open("甲")
        click("[图片]")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("图片").onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun burnAfterReadingCountsDownThenBurns() {
        fromFriend("秘密", burn = true)
        fromFriend("甲")
        open("甲")
        click("[阅后即焚] 点击查看")
        waitUntilShown("秘密\n5 秒后焚毁")
        waitUntilShown("[已焚毁]")
        click("[已焚毁]")
        waitUntilShown("该消息已焚毁")
    }

    @Test fun voiceIsDownloadedOnceThenPlayedFromTheFiles() {
        val played = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo() }
        server.files["v"] = "声音".toByteArray()
        val id = fromFriend("${server.url}/files/v|3", "VOICE")
        fromFriend("甲")
        open("甲")
        click("[语音] 3秒")
        waitFor { played.size == 1 }
        server.files.clear()
        click("[语音] 3秒")
        waitFor { played.size == 2 }
        val stored = File(context.filesDir, "voice_$id")
        assertEquals("声音", stored.readText())
        assertEquals(List(2) { DataSource.toDataSource(stored.path) }, played)
    }

    @Test fun retrySendsFailedUploads() {
        failed("IMAGE", file("a.png"))
        failed("VIDEO", file("b.mp4"))
        open("[视频] 发送失败")
        compose.onAllNodesWithText("重试").onLast().performClick()
        compose.onAllNodesWithText("重试").onFirst().performClick()
        waitUntilShown("[视频]")
        waitUntilShown("[图片]")
        assertEquals(setOf("a.png", "b.mp4"), server.files.values.map { String(it) }.toSet())
    }

    @Test fun retryOfALostFileSendsNothing() {
        failed("IMAGE", file("a.png") + ".lost")
        open("[图片] 发送失败")
        click("重试")
        waitForToast("本地文件已丢失")
        assertTrue(server.files.isEmpty())
    }

    @Test fun deletesFailedUploads() {
        val ids = listOf(failed("IMAGE", file("a.png")), failed("VIDEO", file("b.mp4")))
        fromMe("甲", now(minutesAgo = 1))
        open("[视频] 发送失败")
        compose.onAllNodesWithText("删除").onFirst().performClick()
        compose.onAllNodesWithText("删除").onFirst().performClick()
        waitUntilShown("[图片] 发送失败", shown = false)
        waitUntilShown("[视频] 发送失败", shown = false)
        assertTrue(ids.none { it in UploadManager.failedMessages })
    }

    @Test fun friendGroupAndPostHandOnTheirIds() {
        fromFriend("13800000000|搜索", "FRIEND")
        fromFriend("g1", "GROUP")
        fromFriend("p1", "POST")
        open("[帖子] p1")
        click("[名片] 13800000000")
        waitForToast("好友 13800000000 搜索")
        click("[群聊] g1")
        waitForToast("群聊 g1")
        click("[帖子] p1")
        waitForToast("帖子 p1")
    }
}
