/*
 * Talks to the chat server over HttpURLConnection and wraps each outcome in Result. Every call
 * goes through request, which runs on the IO dispatcher. request returns the body text on HTTP 200
 * and an error message otherwise. getMessages then parses that body as a JSON array into
 * MessageEntity rows for one chat.
 */
package com.example.chatapp.network

import com.example.chatapp.data.local.MessageEntity
import java.io.File
import java.io.IOException
import java.net.*
import kotlinx.coroutines.*
import org.json.JSONArray

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val message: String) : Result<Nothing>()
}

/** The chat server's HTTP API at [baseUrl], a setting; [userId] is this device's user. */
object UserRepository {
    var baseUrl = "http://127.0.0.1:8080"
    /**
     * Compared with each message's senderId to set isSelf, and sent as senderId with uploads.
     */
    var userId = "me"

    suspend fun getMessages(chatId: String): Result<List<MessageEntity>> = when (val result = request("GET", "/messages?chatId=$chatId")) {
        is Result.Error -> result
        is Result.Success -> JSONArray(result.data).let { array ->
            Result.Success(List(array.length()) {
                // Each array entry must carry id, content, sendTime, type, senderId, senderName,
                // burn and recalled; chatId comes from the argument.
                val m = array.getJSONObject(it)
                MessageEntity(
                    m.getString("id"), chatId, m.getString("content"), m.getString("sendTime"), m.getString("type"),
                    m.getString("senderId"), m.getString("senderName"), m.getBoolean("burn"), m.getBoolean("recalled")
                )
            })
        }
    }

    suspend fun deleteMessage(id: String) = request("POST", "/messages/$id/delete")

    suspend fun recallMessage(id: String) = request("POST", "/messages/$id/recall")

    suspend fun uploadFile(chatId: String, id: String, type: String, file: File, isBurnAfterRead: Boolean) = request(
        "POST", "/upload/$id?chatId=$chatId&type=$type&burn=$isBurnAfterRead&senderId=$userId", file
    )

    private suspend fun request(method: String, path: String, body: File? = null) = withContext(Dispatchers.IO) {
        try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // The file is streamed as the request body before responseCode is read, because
            // reading the response code is what sends the request.
            if (body != null) connection.apply { doOutput = true }.outputStream.use { body.inputStream().copyTo(it) }
            if (connection.responseCode == 200) {
                Result.Success(connection.inputStream.reader().readText())
            } else {
                // A reply other than 200 yields the server's error body when there is one, or a
                // generic failure text; an IOException yields a network-error text.
                Result.Error(connection.errorStream?.reader()?.readText() ?: "请求失败")
            }
        } catch (e: IOException) {
            Result.Error("网络错误")
        }
    }
}
