package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the chat server, which cannot be had here. Keeps each chat's messages and the
 * uploaded files in memory and answers the app's calls: list, delete, recall (within two minutes
 * of the send time), upload and file download.
 */
class ChatServer(port: Int = 0) {
    val messages = CopyOnWriteArrayList<JSONObject>()
    val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    /** Adds a message, sent now unless [sendTime] says otherwise; returns its id. */
    fun add(
        chatId: String, senderId: String, senderName: String, content: String, type: String = "TEXT",
        sendTime: String = FORMAT.format(Date()), burn: Boolean = false, id: String = UUID.randomUUID().toString()
    ): String {
        messages += JSONObject().put("id", id).put("chatId", chatId).put("senderId", senderId).put("senderName", senderName)
            .put("content", content).put("type", type).put("sendTime", sendTime).put("burn", burn).put("recalled", false)
        return id
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val id = path.split("/").getOrElse(2) { "" }
        val message = messages.find { it.getString("id") == id }
        val (status, answer) = when {
            path == "/messages" -> 200 to JSONArray(messages.filter { it.getString("chatId") == query["chatId"] }).toString()
            path == "/upload" -> {
                val fileId = query.getValue("id")
                files[fileId] = exchange.requestBody.readBytes()
                val fileUrl = "$url/files/$fileId"
                add(query.getValue("chatId"), query.getValue("senderId"), query.getValue("senderId"), fileUrl,
                    query.getValue("type"), burn = query["burn"] == "true", id = fileId)
                200 to fileUrl
            }
            path.startsWith("/files/") -> files[id]?.let { return reply(exchange, 200, it) } ?: (404 to "文件不存在")
            message == null -> 404 to "消息不存在"
            path.endsWith("/delete") -> {
                messages.remove(message)
                200 to ""
            }
            path.endsWith("/recall") ->
                if (System.currentTimeMillis() - FORMAT.parse(message.getString("sendTime"))!!.time > 2 * 60 * 1000L) {
                    403 to "超过2分钟，无法撤回"
                } else {
                    message.put("recalled", true)
                    200 to ""
                }
            else -> 404 to "未知请求"
        }
        reply(exchange, status, answer.toByteArray())
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        val FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    }
}
