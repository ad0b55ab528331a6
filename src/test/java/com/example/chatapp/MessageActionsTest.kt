package com.example.chatapp

import android.content.ClipboardManager
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.example.chatapp.data.local.LocalMessageRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MessageActionsTest : ChatTest() {
    @Test fun copiesTheMessageText() {
        fromFriend("甲")
        fromFriend("乙")
        open("乙")
        act("乙", "复制")
        waitForToast("已复制")
        assertEquals("乙", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test fun deletesOnTheServerAndInTheStore() {
        fromFriend("甲")
        fromMe("乙")
        open("乙")
        act("甲", "删除")
        waitForToast("已删除")
        waitUntilShown("甲", shown = false)
        assertEquals(listOf("乙"), server.messages.map { it.getString("content") })
        assertEquals(listOf("乙"), LocalMessageRepository(context).use { it.getMessages(chatId) }.map { it.content })
    }

    @Test fun deleteRefusedByTheServerChangesNothing() {
        fromFriend("甲")
        open("甲")
        server.messages.clear()
        act("甲", "删除")
        waitForToast("消息不存在")
        compose.onNodeWithText("甲").assertExists()
    }

    @Test fun recallsOwnMessageThenReeditsIt() {
        fromFriend("甲")
        fromMe("乙")
        open("乙")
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
        assertFalse(server.messages[0].getBoolean("recalled"))
    }

    @Test fun quotesAboveTheInput() {
        fromFriend("甲")
        fromMe("乙")
        open("乙")
        act("甲", "引用")
        waitUntilShown("小明: 甲")
        click("取消引用")
        waitUntilShown("小明: 甲", shown = false)
        act("乙", "引用")
        waitUntilShown("我: 乙")
    }

    @Test fun forwardHandsOnTheId() {
        fromFriend("甲")
        val id = fromFriend("乙")
        open("乙")
        act("乙", "转发")
        waitForToast("转发 $id")
    }

    @Test fun multiSelectStartsWithOneAndTogglesOnTap() {
        fromFriend("甲")
        fromMe("乙")
        open("乙")
        act("甲", "多选")
        waitUntilShown("已选择 1 条")
        click("乙")
        waitUntilShown("已选择 2 条")
        click("甲")
        waitUntilShown("已选择 1 条")
        click("取消")
        waitUntilShown("已选择 1 条", shown = false)
    }
}
