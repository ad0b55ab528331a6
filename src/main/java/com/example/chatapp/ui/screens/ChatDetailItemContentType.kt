package com.example.chatapp.ui.screens

import com.example.chatapp.data.Message

/**
 * ChatDetailScreen 中 itemsIndexed 默认的 contentType lambda，按 index 取出条目后返回 null。
 */
internal class ChatDetailItemContentType(
    private val items: List<Message>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // 若 index 越界会抛 IndexOutOfBoundsException
        items[index]
        // Returning null gives every row the same content type, so Compose may reuse any row's
        // composition for any other.
        return null
    }
}
