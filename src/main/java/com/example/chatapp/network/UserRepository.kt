package com.example.chatapp.network

import com.example.chatapp.data.local.MessageEntity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val message: String) : Result<Nothing>()
}

/** The chat server's HTTP API. */
object UserRepository {
    /** The chat server's address: a setting. */
    var baseUrl = "http://127.0.0.1:8080"

    /** The signed-in user, who sends this device's messages. */
    var userId = "me"

    suspend fun getMessages(chatId: String): Result<List<MessageEntity>> =
        when (val result = request("GET", "/messages?chatId=${encode(chatId)}")) {
            is Result.Error -> result
            is Result.Success -> JSONArray(result.data).let { array ->
                Result.Success(List(array.length()) {
                    val m = array.getJSONObject(it)
                    MessageEntity(
                        m.getString("id"), chatId, m.getString("content"), m.getString("sendTime"), m.getString("type"),
                        m.getString("senderId"), m.getString("senderName"), m.getBoolean("burn"), m.getBoolean("recalled")
                    )
                })
            }
        }

    suspend fun deleteMessage(id: String) = request("POST", "/messages/${encode(id)}/delete")

    suspend fun recallMessage(id: String) = request("POST", "/messages/${encode(id)}/recall")

    /** Sends the file of message [id]; the server answers with its URL. */
    suspend fun uploadFile(chatId: String, id: String, type: String, file: File, isBurnAfterRead: Boolean) = request(
        "POST", "/upload?chatId=${encode(chatId)}&id=${encode(id)}&type=$type&burn=$isBurnAfterRead&senderId=${encode(userId)}", file
    )

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private suspend fun request(method: String, path: String, body: File? = null): Result<String> = withContext(Dispatchers.IO) {
        try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { body.inputStream().copyTo(it) }
            }
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                Result.Success(connection.inputStream.reader().readText())
            } else {
                Result.Error(connection.errorStream?.reader()?.readText() ?: "请求失败")
            }
        } catch (e: IOException) {
            Result.Error("网络错误")
        }
    }
}
