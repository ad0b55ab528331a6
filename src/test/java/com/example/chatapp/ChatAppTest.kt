/*
 * Robolectric UI tests that run MainActivity against a local ChatServer. ChatTest points
 * UserRepository at a fresh server and seeds messages through it. It launches the activity with a
 * random chat id and waits by advancing the main looper in small steps until a condition holds.
 * RunChat prints the semantics tree and saves a screenshot. ChatAppTest checks ordering, time
 * separators, polling, the long-press actions, previews, burn-after-read, voice caching, and
 * retrying and deleting failed uploads.
 */
package com.example.chatapp

import android.content.*
import android.graphics.*
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.*
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chatapp.data.local.*
import com.example.chatapp.network.UserRepository
import com.example.chatapp.ui.components.UploadManager
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import stubs.ChatServer

@RunWith(AndroidJUnit4::class)
abstract class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set at construction, before any test launches the activity, because UserRepository is a
     * single global object.
     */
    val server = ChatServer().also { UserRepository.baseUrl = it.url }
    /**
     * A fresh id per test keeps apart the per-chat flows and the failed-upload entries, which
     * outlive each test.
     */
    val chatId = UUID.randomUUID().toString()
    val files: File = getApplicationContext<Context>().filesDir
    var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        // Closing the activity first ends its composition, and with it the polling loop, before
        // the server stops.
        scenario?.close()
        server.stop()
    }

    fun fromFriend(content: String, type: String = "TEXT", sendTime: String = now(), burn: Boolean = false) =
        server.add(chatId, "friend", "小明", content, type, sendTime, burn)

    fun fromMe(content: String, sendTime: String = now()) = server.add(chatId, "me", "我", content, sendTime = sendTime)

    fun now(minutesAgo: Int = 0) = ChatServer.FORMAT.format(System.currentTimeMillis() - minutesAgo * 60_000L)

    /**
     * Adds twelve messages counting down from 11 to 0: values under 10 get minute 0 to 9 of one
     * day's 10 o'clock hour, and 10 and 11 get 09:00 and 09:01 on the next day. Even values come
     * from the friend and odd ones from the user, so 11 is the newest but is added first.
     */
    fun sendTwoDays() = (11 downTo 0).forEach {
        val time = if (it < 10) "2026-12-15 10:0$it:00" else "2026-12-16 09:0${it - 10}:00"
        if (it % 2 == 0) fromFriend("消息$it", sendTime = time) else fromMe("消息$it", time)
    }

    fun open(waitFor: String) {
        val intent = Intent(getApplicationContext(), MainActivity::class.java).putExtra("chatId", chatId).putExtra("name", "小明")
        scenario = ActivityScenario.launch(intent)
        waitUntilShown(waitFor)
    }

    /** Lets the main looper's clock run until [condition] holds. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Each check advances the paused main looper by 20 ms, so delay-based code such as polling
        // and the burn countdown moves forward; waitUntil gives up after 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        compose.waitForIdle()
        condition()
    }

    /**
     * Waits until the count of nodes with this text is non-zero when shown is true, or zero when
     * it is false.
     */
    fun waitUntilShown(text: String, shown: Boolean = true, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() != shown }

    fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun act(message: String, action: String) {
        compose.onNodeWithText(message).performTouchInput { longClick() }
        click(action)
    }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunChat : ChatTest() {
    @Test fun run() {
        sendTwoDays()
        open("消息11")
        println(compose.onRoot().printToString())
        scenario!!.onActivity {
            val view = it.window.decorView
            // Draws the decor view into a bitmap and writes it as a PNG under target; the NATIVE
            // graphics mode makes the drawing produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { b -> view.draw(Canvas(b)) }
            File("target/chat.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}

class ChatAppTest : ChatTest() {
    private fun openWithTwoMessages() {
        fromFriend("甲")
        fromMe("乙")
        open("乙")
    }

    /**
     * Puts a failed upload straight into UploadManager.failedMessages with a file path as its
     * content and returns its random id; with lost the file is never written.
     */
    private fun failed(type: String, name: String, lost: Boolean = false) = UUID.randomUUID().toString().also {
        val path = File(files, name).apply { if (!lost) writeText(name) }.path
        UploadManager.failedMessages[it] = MessageEntity(it, chatId, path, now(), type, "me", "我", false, false)
    }

    private fun failedImageAndVideo() = listOf(failed("IMAGE", "a.png"), failed("VIDEO", "b.mp4"))

    @Test fun showsMessagesInTimeOrderScrolledToTheNewest() {
        sendTwoDays()
        open("消息11")
        // The newest day's first message gets a time because the one before it is from the
        // previous day, while the next one, a minute later, must not.
        compose.onNodeWithText("2026-12-16 09:00:00").assertIsDisplayed()
        waitUntilShown("2026-12-16 09:01:00", shown = false)
        val top = { text: String -> compose.onNodeWithText(text).getUnclippedBoundsInRoot().top }
        // Compares on-screen top edges to check send-time order, because the messages were added
        // newest first.
        assertTrue(top("消息9") < top("消息10") && top("消息10") < top("消息11"))
        compose.onNode(hasText("我") and hasText("消息11")).assertExists()
        compose.onNode(hasText("小明") and hasText("消息10")).assertExists()
    }

    @Test fun newServerMessageAppearsAndTheListFollows() {
        sendTwoDays()
        open("消息11")
        fromFriend("新消息")
        // The new message must be displayed, not only present, which requires the list to have
        // moved to it.
        waitFor { runCatching { compose.onNodeWithText("新消息").assertIsDisplayed() }.isSuccess }
    }

    @Test fun copiesTheText() {
        openWithTwoMessages()
        act("乙", "复制")
        waitForToast("已复制")
        val clipboard = getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals("乙", clipboard!!.primaryClip!!.getItemAt(0).text)
    }

    @Test fun deletesOnTheServerAndInTheStore() {
        openWithTwoMessages()
        act("甲", "删除")
        waitForToast("已删除")
        waitUntilShown("甲", shown = false)
        assertEquals(listOf("乙"), LocalMessageRepository(getApplicationContext()).use { it.getMessages(chatId) }.map { it.content })
    }

    @Test fun deleteRefusedByTheServerChangesNothing() {
        openWithTwoMessages()
        server.messages.clear()
        act("甲", "删除")
        waitForToast("消息不存在")
        compose.onNodeWithText("甲").assertExists()
    }

    @Test fun recallsOwnMessageThenReeditsIt() {
        openWithTwoMessages()
        compose.onNode(hasSetTextAction()).performTextInput("草稿")
        act("乙", "撤回")
        waitForToast("已撤回")
        click("重新编辑")
        compose.onNode(hasSetTextAction()).assertTextEquals("乙")
        compose.onNodeWithText("该消息已被撤回").assertExists()
    }

    @Test fun recallAfterTwoMinutesIsNotSent() {
        fromMe("旧", now(minutesAgo = 3))
        open("旧")
        act("旧", "撤回")
        waitForToast("只能撤回2分钟内的消息")
        // A three-minute-old message is past the two-minute limit, so the copy on the server must
        // stay unrecalled.
        assertFalse(server.messages[0].getBoolean("recalled"))
    }

    @Test fun quotesAboveTheInput() {
        openWithTwoMessages()
        act("甲", "引用")
        waitUntilShown("小明: 甲")
        click("取消引用")
        act("乙", "引用")
        waitUntilShown("我: 乙")
    }

    @Test fun forwardHandsOnTheId() {
        openWithTwoMessages()
        act("甲", "转发")
        waitForToast("转发 ${server.messages[0].getString("id")}")
    }

    @Test fun multiSelectStartsWithOneAndTogglesOnTap() {
        openWithTwoMessages()
        act("甲", "多选")
        waitUntilShown("已选择 1 条")
        click("乙")
        waitUntilShown("已选择 2 条")
        click("甲")
        waitUntilShown("已选择 1 条")
        click("取消")
        waitUntilShown("已选择 1 条", shown = false)
    }

    @Test fun imagePreviewShowsTheImageFromTheServer() {
        server.files["f"] = "png".toByteArray()
        fromFriend("${server.url}/files/f", "IMAGE")
        open("[图片]")
        click("[图片]")
        waitFor { runCatching { compose.onNodeWithContentDescription("图片").performClick() }.isSuccess }
        waitFor { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun burnAfterReadingCountsDownThenBurns() {
        fromFriend("秘密", burn = true)
        open("[阅后即焚] 点击查看")
        click("[阅后即焚] 点击查看")
        // The countdown starts at 5, and the burned label appears after the five one-second steps.
        waitUntilShown("秘密\n5 秒后焚毁")
        waitUntilShown("[已焚毁]")
        click("[已焚毁]")
        waitUntilShown("该消息已焚毁")
    }

    @Test fun voiceIsDownloadedOnceThenPlayedFromTheFiles() {
        val played = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo() }
        server.files["v"] = "声音".toByteArray()
        // fromFriend returns the message id, and the voice file is expected at voice_ plus that id
        // in the files directory.
        val stored = File(files, "voice_" + fromFriend("${server.url}/files/v|3", "VOICE"))
        open("[语音] 3秒")
        click("[语音] 3秒")
        waitFor { played.size == 1 }
        // With the server's files cleared, the second playback can only come from the stored file.
        server.files.clear()
        click("[语音] 3秒")
        waitFor { played.size == 2 }
        assertEquals(List(2) { DataSource.toDataSource(stored.path) }, played)
    }

    @Test fun retrySendsFailedUploads() {
        failedImageAndVideo()
        open("[视频] 发送失败")
        // The video row is last and the image row first, so both get retried; each file holds its
        // own name as text, which the server must then have.
        compose.onAllNodesWithText("重试").onLast().performClick()
        compose.onAllNodesWithText("重试").onFirst().performClick()
        waitUntilShown("[视频]")
        waitUntilShown("[图片]")
        assertEquals(setOf("a.png", "b.mp4"), server.files.values.map { String(it) }.toSet())
    }

    @Test fun retryOfALostFileSendsNothing() {
        failed("IMAGE", "a.png", lost = true)
        open("[图片] 发送失败")
        click("重试")
        waitForToast("本地文件已丢失")
        assertTrue(server.files.isEmpty())
    }

    @Test fun deletesFailedUploads() {
        val ids = failedImageAndVideo()
        open("[视频] 发送失败")
        // Clicks the first delete button twice, because the top failed row disappears after each
        // click.
        compose.onAllNodesWithText("删除").onFirst().performClick()
        compose.onAllNodesWithText("删除").onFirst().performClick()
        waitUntilShown("发送失败", shown = false, substring = true)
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
