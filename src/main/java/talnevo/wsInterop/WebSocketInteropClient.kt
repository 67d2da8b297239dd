/*
 * Opens one WebSocket when create is called and sends each JSON object as a single whole text
 * message. Each send and close blocks on join until it completes. Incoming messages go to a
 * listener that keeps only the interface's default methods.
 */
package talnevo.wsInterop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import org.json.JSONObject

/** A connection to the WebSocket side, at the URL of the system property talnevo.ws.url. */
class WebSocketInteropClient private constructor(private val socket: WebSocket) {
    /**
     * Returns itself, so several sends can be chained on one client.
     */
    fun sendJSON(obj: JSONObject): WebSocketInteropClient {
        socket.sendText(obj.toString(), true).join()
        return this
    }

    fun close() {
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }

    companion object {
        private val http = HttpClient.newHttpClient()

        fun create() = WebSocketInteropClient(
            http.newWebSocketBuilder()
                .buildAsync(URI(System.getProperty("talnevo.ws.url", "ws://localhost:8081/")), object : WebSocket.Listener {})
                .join()
        )
    }
}
