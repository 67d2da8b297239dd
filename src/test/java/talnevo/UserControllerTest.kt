/*
 * Tests the /user endpoints end to end. A Jetty server on a free port runs the webapp found under
 * target, and a local WebSocket server queues the messages the service sends. Each test registers
 * its own user with multipart requests, then checks the JSON replies, the stored entities and the
 * queued messages.
 */
package talnevo

import java.io.File
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.annotations.AnnotationConfiguration
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.webapp.WebAppContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import stubs.WebSocketSideStub
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.utils.emf

class UserControllerTest {
    companion object {
        /**
         * Port 0 lets the system pick a free port, and call reads the actual one from server.uri.
         */
        private val server = Server(0)
        private val stub = WebSocketSideStub()

        @BeforeClass @JvmStatic
        fun start() {
            // Deleting the H2 database file starts each run with empty tables, so each username
            // can register once.
            File("target/talnevo.mv.db").delete()
            // The WebSocket server is started before the webapp, so the service's connections to
            // port 8081 find a listener.
            stub.start()
            server.handler = WebAppContext().apply {
                resourceBase = "target"
                addConfiguration(AnnotationConfiguration())
                // Annotation scanning is limited to classes directories, so annotated classes
                // under target are found and jars are skipped.
                setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*")
            }
            server.start()
        }
    }

    /** Sends the parts as multipart/form-data, as curl -F does. */
    private fun call(method: String, path: String, token: String? = null, vararg parts: Pair<String, String>): JSONObject {
        // Each field becomes one part opened by --b. With no parts, the body is only the closing
        // --b-- delimiter.
        val body = parts.joinToString("") { "--b\r\nContent-Disposition: form-data; name=\"${it.first}\"\r\n\r\n${it.second}\r\n" }
        val req = HttpRequest.newBuilder(server.uri.resolve("/user$path"))
            .method(method, HttpRequest.BodyPublishers.ofString("$body--b--\r\n"))
            .header("Content-Type", "multipart/form-data; boundary=b")
        // The header is added only when a token is given, so tests can call endpoints without
        // authentication.
        token?.let { req.header("Authorization", "Bearer $it") }
        return JSONObject(HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString()).body())
    }

    /**
     * Every user gets the password pw, and the reply's uid and token feed later calls.
     */
    private fun register(name: String) = call("POST", "", null, "username" to name, "password" to "pw")

    private fun stored(uid: Int) = emf.createEntityManager().find(User::class.java, uid)

    private fun assertReceived(action: String, uid: Int) {
        // Waits up to ten seconds for the next message the service sent.
        val message = JSONObject(stub.received.poll(10, TimeUnit.SECONDS))
        assertEquals(action, message.getString("Action"))
        assertEquals(uid, message.getJSONObject("data").getInt("uid"))
    }

    @Test
    fun register() {
        val uid = register("alice").getInt("uid")
        // A new user is expected in exactly channel 1, whose rooms cover types 0 and 1.
        assertEquals(setOf(1), stored(uid).channels.map { it.id }.toSet())
        assertEquals(setOf(0, 1), emf.createEntityManager().find(Channel::class.java, 1).rooms.map { it.type }.toSet())
        assertEquals("user already exists", register("alice").getString("message"))
        assertEquals("Missing URL or POST parameters", call("POST", "", null, "username" to "x").getString("message"))
        assertEquals("Missing or empty POST parameters", call("POST", "", null, "username" to "x", "password" to "").getString("message"))
    }

    @Test
    fun lookUp() {
        val uid = register("bob").getInt("uid")
        assertEquals("bob", call("GET", "/$uid").getString("username"))
        assertEquals("Unknown user", call("GET", "/0").getString("message"))
        assertEquals("Missing URL parameter", call("GET", "").getString("message"))
    }

    @Test
    fun update() {
        val carol = register("carol")
        val uid = carol.getInt("uid")
        // dan is registered so that renaming carol to dan at the end hits the duplicate-name
        // check.
        register("dan")
        assertEquals(uid, call("PUT", "/$uid", carol.getString("token"), "username" to "carol2").getInt("uid"))
        assertEquals("carol2", call("GET", "/$uid").getString("username"))
        // The stored hash must now be salted with the new username, so the rename re-salts the
        // password.
        assertEquals(Crypto.hash("pw", "carol2"), stored(uid).password)
        assertReceived("Update", uid)
        assertEquals("user already exists", call("PUT", "/$uid", carol.getString("token"), "username" to "dan").getString("message"))
    }

    @Test
    fun delete() {
        val dave = register("dave")
        val uid = dave.getInt("uid")
        assertEquals(0, call("DELETE", "/$uid", dave.getString("token")).getInt("error"))
        assertEquals("Unknown user", call("GET", "/$uid").getString("message"))
        assertReceived("Delete", uid)
    }

    @Test
    fun refusesAnotherUsersToken() {
        val uid = register("eve").getInt("uid")
        val token = register("frank").getString("token")
        // frank's token is valid but belongs to another id, so the update and the delete are both
        // refused and eve stays unchanged.
        assertEquals("You can not update a user that is not you", call("PUT", "/$uid", token, "username" to "x").getString("message"))
        assertEquals("You can not delete a user that is not you", call("DELETE", "/$uid", token).getString("message"))
        assertEquals("eve", stored(uid).username)
    }
}
