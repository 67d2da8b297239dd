// Stand-in for the WebSocket side that talnevo.wsInterop.WebSocketInteropClient talks to, which is
// not in this repository: a server on localhost that prints each text message it receives.
package stubs

import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class WebSocketSideStub : WebSocketServer(InetSocketAddress("localhost", 8081)) {
    val received = LinkedBlockingQueue<String>()

    init {
        isReuseAddr = true
    }

    override fun onMessage(conn: WebSocket, message: String) {
        println(message)
        received.add(message)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
    override fun onStart() {}
}

fun main() = WebSocketSideStub().run()
