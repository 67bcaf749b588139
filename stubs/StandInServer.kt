// Stand-in for the BookRag server, an LLM retrieval service that is not rebuilt here: HTTPS on
// 127.0.0.1, every reply computed from what it is sent and from the texts in stubs/library.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val email: String, private val password: String) : AutoCloseable {
    private class Source(val key: String, val title: String, val author: String?, val kind: String, val ready: Boolean, val passages: List<String>)
    private class Chat(val id: Long, val title: String, val messages: MutableList<JSONObject> = mutableListOf())
    private class Document(val id: Long, val filename: String, val provenance: String, val claims: List<JSONObject>)

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = mutableSetOf<String>()
    private val chats = linkedMapOf<Long, Chat>()
    private val documents = linkedMapOf<Long, Document>()
    private var lastId = 0L
    private val library = File("stubs/library").listFiles()!!.sorted().map { file ->
        val parts = file.readText().trim().split(Regex("\n\\s*\n"))
        val (title, author, kind, ready) = parts[0].split("|").map { it.trim() }
        Source(file.nameWithoutExtension, title, author.ifEmpty { null }, kind, ready == "ready", parts.drop(1).map { it.replace('\n', ' ') })
    }
    /** Only ready sources are searched. */
    private val passages = library.filter { it.ready }.flatMap { source -> source.passages.map { source to it } }

    val url: String get() = "https://127.0.0.1:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> exchange.use { runCatching { handle(it) }.onFailure { e -> reply(it, 500, error(e.toString())) } } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val id = Regex("\\d+").find(route)?.value?.toLong() ?: 0L
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        if (route == "POST /auth/login") {
            if (body.optString("email") != email || body.optString("password") != password) return reply(exchange, 401, error("Wrong email or password"))
            val token = UUID.randomUUID().toString().also { tokens += it }
            return reply(exchange, 200, JSONObject().put("token", token).put("email", email))
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) return reply(exchange, 401, error("Sign in again"))
        val chat = chats[id]
        val document = documents[id]
        val claim = documents.values.flatMap { it.claims }.firstOrNull { it.getLong("id") == id }
        when {
            route == "POST /auth/logout" -> tokens.remove(token).also { reply(exchange, 204, null) }
            route == "GET /library" -> reply(exchange, 200, JSONArray(library.map {
                JSONObject().put("source_key", it.key).put("title", it.title).put("author", it.author ?: JSONObject.NULL).put("kind", it.kind).put("ready", it.ready)
            }))
            route == "GET /chats" -> reply(exchange, 200, JSONArray(chats.values.reversed().map { JSONObject().put("id", it.id).put("title", it.title) }))
            route == "POST /chats/ask" -> ask(exchange, body)
            route.startsWith("GET /chats/") && chat != null ->
                reply(exchange, 200, JSONObject().put("id", chat.id).put("title", chat.title).put("messages", JSONArray(chat.messages)))
            route.startsWith("DELETE /chats/") && chat != null -> chats.remove(chat.id).also { reply(exchange, 204, null) }
            route == "GET /verify/documents" -> reply(exchange, 200, JSONArray(documents.values.map(::json)))
            route == "POST /verify/documents" -> {
                val claims = sentences(body.getString("text")).map { JSONObject().put("id", ++lastId).put("text", it).put("verification", JSONObject.NULL) }
                val added = Document(++lastId, body.getString("filename"), body.getString("provenance"), claims)
                documents[added.id] = added
                reply(exchange, 200, json(added))
            }
            route.endsWith("/claims") && document != null -> reply(exchange, 200, JSONArray(document.claims))
            route.startsWith("DELETE /verify/documents/") && document != null -> documents.remove(document.id).also { reply(exchange, 204, null) }
            route.endsWith("/check") && claim != null -> reply(exchange, 200, check(claim))
            else -> reply(exchange, 404, error("Not found: $route"))
        }
    }

    /** Streams the best passage's best sentence a few words at a time, then cites the two best passages. */
    private fun ask(exchange: HttpExchange, body: JSONObject) {
        val question = body.getString("question")
        val chosen = body.getJSONArray("sources").let { keys -> List(keys.length()) { keys.getString(it) } }
        val corpus = body.getString("corpus")
        val asked = words(question)
        val ranked = passages
            .filter { (source, _) -> (corpus == "both" || source.kind == corpus) && (chosen.isEmpty() || source.key in chosen) }
            .map { it to (words(it.second) intersect asked).size }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
        val answer = ranked.firstOrNull()?.let { (_, passage) -> sentences(passage).maxBy { (words(it) intersect asked).size } }
            ?: "The library has nothing on that."
        val citations = JSONArray(ranked.take(2).map { (source, passage) -> JSONObject().put("source_key", source.key).put("title", source.title).put("quote", passage) })
        val chat = chats[body.optLong("chat_id", -1)] ?: Chat(++lastId, question).also { chats[it.id] = it }
        chat.messages += JSONObject().put("id", ++lastId).put("from_user", true).put("text", question).put("citations", JSONArray())
        val messageId = ++lastId
        chat.messages += JSONObject().put("id", messageId).put("from_user", false).put("text", answer).put("citations", citations)
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        fun line(o: JSONObject) = out.write("$o\n".toByteArray()).also { out.flush() }
        line(JSONObject().put("chat_id", chat.id).put("message_id", messageId))
        answer.split(" ").chunked(3).forEachIndexed { i, chunk ->
            Thread.sleep(STREAM_PAUSE_MS)
            line(JSONObject().put("delta", (if (i > 0) " " else "") + chunk.joinToString(" ")))
        }
        line(JSONObject().put("citations", citations))
    }

    /** Checks a claim against the best passage; the second opinion, against the whole library. */
    private fun check(claim: JSONObject): JSONObject {
        val said = words(claim.getString("text"))
        fun verdict(held: Set<String>): String {
            val share = if (said.isEmpty()) 0.0 else (said intersect held).size.toDouble() / said.size
            return if (share >= 0.8) "supported" else if (share >= 0.4) "partially_supported" else "unsupported"
        }
        val best = passages.map { verdict(words(it.second)) }.minByOrNull { listOf("supported", "partially_supported", "unsupported").indexOf(it) } ?: "unsupported"
        val second = verdict(library.flatMap { it.passages }.flatMap(::words).toSet())
        return claim.put("verification", JSONObject().put("verdict", best).put("cross_check", JSONObject().put("agrees", best == second)))
    }

    private fun json(d: Document) = JSONObject().put("id", d.id).put("filename", d.filename).put("provenance", d.provenance)
        .put("status", "${d.claims.size} claims, ${d.claims.count { !it.isNull("verification") }} checked")

    private fun error(message: String) = JSONObject().put("error", message)

    private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = body?.toString()?.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    companion object {
        var STREAM_PAUSE_MS = 40L

        /** Words of four letters or more, the ones that carry meaning. */
        fun words(text: String) = Regex("[a-z]{4,}").findAll(text.lowercase()).map { it.value }.toSet()

        fun sentences(text: String) = text.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

        /** Made once a JVM by keytool; the JVM trusts it as a phone trusts a real server's certificate. */
        private val tls: SSLContext by lazy {
            val file = File.createTempFile("stand-in", ".p12").apply { delete(); deleteOnExit() }
            val pass = "stand-in"
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC", "-alias", "stand-in",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", pass,
            ).inheritIO().start().waitFor()
            val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass.toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass.toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                    null,
                )
                // Replaces the default for every HttpsURLConnection in this JVM with one that
                // trusts only this self-signed certificate, so, unlike on a phone, HTTPS to any
                // other host fails its certificate check here.
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }
    }
}
