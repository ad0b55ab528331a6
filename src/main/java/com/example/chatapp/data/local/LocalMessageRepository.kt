package com.example.chatapp.data.local

import android.content.Context
import android.database.sqlite.*
import com.example.chatapp.data.*
import com.example.chatapp.network.UserRepository
import java.io.*
import java.net.URL
import kotlinx.coroutines.*

data class MessageEntity(
    val id: String, val chatId: String, val content: String, val sendTime: String, val type: String,
    val senderId: String, val senderName: String, val isBurnAfterRead: Boolean, val isRecalled: Boolean
)

/**
 * MessageType.valueOf throws if the stored type text is not one of the enum's names.
 */
fun MessageEntity.toDomain() = Message(
    id, content, sendTime, MessageType.valueOf(type), senderId, senderName,
    senderId == UserRepository.userId, isBurnAfterRead, isRecalled
)

/** The device's message store; deleted messages stay as rows marked deleted. */
class LocalMessageRepository(context: Context) : SQLiteOpenHelper(context, "messages.db", null, 1) {
    private val filesDir = context.filesDir

    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE messages (id TEXT PRIMARY KEY, chat_id TEXT, content TEXT, send_time TEXT, type TEXT, " +
            "sender_id TEXT, sender_name TEXT, burn INTEGER, recalled INTEGER, deleted INTEGER)"
    )

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun saveMessages(messages: List<MessageEntity>) = messages.forEach {
        // When the id already exists, only content and recalled are overwritten and the deleted
        // flag is kept, so a message deleted here stays hidden after later syncs; the Boolean
        // arguments are bound as the integers 1 or 0.
        writableDatabase.execSQL(
            "INSERT INTO messages VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0) ON CONFLICT(id) DO UPDATE SET content = excluded.content, recalled = excluded.recalled",
            arrayOf<Any>(it.id, it.chatId, it.content, it.sendTime, it.type, it.senderId, it.senderName, it.isBurnAfterRead, it.isRecalled)
        )
    }

    // send_time is text in the fixed yyyy-MM-dd HH:mm:ss form, so sorting it as a string also
    // sorts it by time.
    fun getMessages(chatId: String) = readableDatabase.rawQuery(
        "SELECT * FROM messages WHERE chat_id = ? AND deleted = 0 ORDER BY send_time", arrayOf(chatId)
    ).use { c ->
        List(c.count) {
            // Columns are read by position in CREATE TABLE order, and the trailing deleted column
            // is not read.
            c.moveToNext()
            MessageEntity(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getInt(7) == 1, c.getInt(8) == 1
            )
        }
    }

    fun getContent(id: String): String? =
        readableDatabase.rawQuery("SELECT content FROM messages WHERE id = ?", arrayOf(id)).use { if (it.moveToFirst()) it.getString(0) else null }

    fun softDeleteMessageById(id: String) = writableDatabase.execSQL("UPDATE messages SET deleted = 1 WHERE id = ?", arrayOf(id))

    fun updateMessageRecalled(id: String, recalled: Boolean) =
        writableDatabase.execSQL("UPDATE messages SET recalled = ? WHERE id = ?", arrayOf<Any>(recalled, id))

    /** The voice file's path in the app's files, downloaded once; null when that fails. */
    suspend fun downloadVoiceIfNeeded(id: String, url: String): String? = withContext(Dispatchers.IO) {
        val file = File(filesDir, "voice_$id")
        try {
            // A file already present from an earlier call is returned without any network access.
            if (!file.exists()) URL(url).openStream().use { file.writeBytes(it.readBytes()) }
            file.path
        } catch (e: IOException) {
            null
        }
    }
}
