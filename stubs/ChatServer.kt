/*
 * Serves chats in memory over HTTP on a free local port: paths without an id list a chat's
 * messages, /upload stores a file as a message, /<any>/<id>/delete removes one, and other message
 * paths recall it within two minutes of sending.
 */
package stubs

import com.sun.net.httpserver.*
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.*
import java.util.concurrent.*
import org.json.*

/** Stand-in for the chat server, which cannot be had here: keeps chats and files in memory. */
class ChatServer {
    val messages = CopyOnWriteArrayList<JSONObject>()
    val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    fun add(
        chatId: String, senderId: String, senderName: String, content: String, type: String = "TEXT",
        sendTime: String = FORMAT.format(Date()), burn: Boolean = false, id: String = UUID.randomUUID().toString()
    ): String {
        messages += JSONObject(mapOf("id" to id, "chatId" to chatId, "senderId" to senderId, "senderName" to senderName,
            "content" to content, "type" to type, "sendTime" to sendTime, "burn" to burn, "recalled" to false))
        return id
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val path = exchange.requestURI.path.split("/")
        val id = path.getOrElse(2) { "" }
        val message = messages.find { it.getString("id") == id }
        val (status, body) = when {
            path[1] == "files" -> files[id]?.let { return reply(exchange, 200, it) } ?: (404 to "文件不存在")
            path[1] == "upload" -> {
                files[id] = exchange.requestBody.readBytes()
                val fileUrl = "$url/files/$id"
                add(query.getValue("chatId"), query.getValue("senderId"), "", fileUrl, query.getValue("type"), burn = query["burn"] == "true", id = id)
                200 to fileUrl
            }
            id.isEmpty() -> 200 to JSONArray(messages.filter { it.getString("chatId") == query["chatId"] }).toString()
            message == null -> 404 to "消息不存在"
            path[3] == "delete" -> 200 to "".also { messages.remove(message) }
            System.currentTimeMillis() - FORMAT.parse(message.getString("sendTime"))!!.time > 2 * 60 * 1000L -> 403 to "超过2分钟，无法撤回"
            else -> 200 to "".also { message.put("recalled", true) }
        }
        reply(exchange, status, body.toByteArray())
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, 0)
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        val FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    }
}
