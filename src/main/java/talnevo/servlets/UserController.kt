/*
 * Serves the /user endpoints: GET reads a user by the numeric id in the path, POST registers a
 * user from multipart username and password parts, PUT changes the name and/or password, and
 * DELETE removes the user. Each handler reads the id from the path, works through an EntityManager
 * from getEm, and replies through writeJSON, with json(1, message) for failures and json(0, ...)
 * for success. PUT and DELETE only act when the path id equals the "user_id" request attribute,
 * which must already be set when the servlet runs. After a change they send a
 * Controller/Action/uid message through WebSocketInteropClient.
 */
package talnevo.servlets

import javax.persistence.EntityManager
import javax.servlet.annotation.MultipartConfig
import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.Crypto.hash
import talnevo.Crypto.updateSalt
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.services.PartDecoderService
import talnevo.utils.getEm
import talnevo.utils.json
import talnevo.utils.withTransaction
import talnevo.utils.writeJSON
import talnevo.wsInterop.WebSocketInteropClient

/**
 * Mapping both patterns makes pathInfo null for a bare "/user" and "/7" for "/user/7", and
 * MultipartConfig lets getPart read the form parts.
 */
@WebServlet(name = "User", value = ["/user", "/user/*"])
@MultipartConfig
class UserController : HttpServlet() {
    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) {
        val em: EntityManager = getEm(this)

        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameter"))
            return
        }

        // The leading slash is stripped before parsing, so "/42" gives id 42.
        val userId = req.pathInfo!!.trimStart('/').toInt()
        val user = em.find(User::class.java, userId)

        if (user != null) {
            writeJSON(res, json(0, null) {
                put("uid", user.id)
                put("username", user.username)
            })
        } else {
            writeJSON(res, json(1, "Unknown user"))
        }
    }

    override fun doPost(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm(this)

        // Registration is only accepted on the bare path, so any id after "/user" is rejected
        // here.
        if (req.pathInfo != null || req.getPart("username") == null || req.getPart("password") == null) {
            writeJSON(res, json(1, "Missing URL or POST parameters"))
            return
        }

        val username = PartDecoderService.toString(req.getPart("username"))
        val password = PartDecoderService.toString(req.getPart("password"))

        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            writeJSON(res, json(1, "Missing or empty POST parameters"))
            return
        }

        // Builds a criteria query for users whose username equals the submitted one, to refuse
        // duplicates.
        val cb = em.criteriaBuilder
        val query = cb.createQuery()
        val root = query.from(User::class.java)
        query.select(root)
        query.where(cb.equal(root.get<String>("username"), username))

        if (em.createQuery(query).resultList.isNotEmpty()) {
            writeJSON(res, json(1, "user already exists"))
        } else {
            // The username goes into the hash, so the stored hash is tied to the name, and PUT
            // must redo it when the name changes.
            val hashedPassword = hash(password, username)

            val user = User(0, username, hashedPassword, AuthenticationController.generateApiKey())
            // Channel id 1 is treated as the global channel that every new user joins.
            var chan = em.find(Channel::class.java, 1)

            // first registration: create the global channel with its default rooms
            if (chan == null) {
                val chan1 = Channel(1, "global", "Global")
                val groom1 = Room(0, "General", 0)
                val groom2 = Room(0, "General", 1)

                // Both sides of each relation are set so the in-memory graph matches what is
                // persisted.
                user.channels.add(chan1)
                chan1.users.add(user)
                chan1.rooms.add(groom1)
                chan1.rooms.add(groom2)
                groom1.channel = chan1
                groom2.channel = chan1

                em.withTransaction {
                    persist(chan1)
                    persist(groom1)
                    persist(groom2)
                    persist(user)
                }
                chan = chan1
            }

            // Runs on both paths, so the user joins channel 1 whether it was just created or
            // already existed.
            user.channels.add(chan)
            chan.users.add(user)

            em.withTransaction {
                persist(user)
                persist(chan)
            }

            // The token is the new API key, returned so the client can authenticate without a
            // separate login.
            writeJSON(res, json(0, null) {
                put("error", 0)
                put("uid", user.id)
                put("token", user.apikey)
            })
        }
    }

    override fun doPut(req: HttpServletRequest, res: HttpServletResponse) {
        val em = getEm(this)

        if (req.pathInfo == null || (req.getPart("username") == null && req.getPart("password") == null)) {
            writeJSON(res, json(1, "Missing URL or POST parameters"))
            return
        }

        var username: String? = null
        var password: String? = null

        val userId = req.pathInfo!!.trimStart('/').toInt()
        // The cast requires "user_id" to have been stored as an Int earlier in the request.
        val tokenUserId = req.getAttribute("user_id") as Int
        if (tokenUserId != userId) {
            writeJSON(res, json(1, "You can not update a user that is not you"))
            return
        }

        if (req.getPart("username") != null) {
            username = PartDecoderService.toString(req.getPart("username"))
        }
        if (req.getPart("password") != null) {
            password = PartDecoderService.toString(req.getPart("password"))
        }

        val user = em.find(User::class.java, userId)
        // The old name is kept because updateSalt needs the name the current hash was made with.
        val oldName = user.username

        if (!username.isNullOrBlank()) {
            // The user's own id is excluded, so resubmitting the current name does not count as
            // taken.
            if (em.createQuery("SELECT u FROM User u WHERE u.username = :name AND u.id <> :id")
                    .setParameter("name", username).setParameter("id", userId).resultList.isNotEmpty()) {
                writeJSON(res, json(1, "user already exists"))
                return
            }
            user.username = username
        }

        // With no new password the hash is moved from the old name to the new one, for example
        // updateSalt(hash, "alice", "bob") on a rename; otherwise the new password is hashed under
        // the current name.
        if (password == null) {
            user.password = updateSalt(user.password, oldName, user.username)
        } else {
            user.password = hash(password, user.username)
        }

        em.withTransaction { persist(user) }

        // The notification is sent only after the update transaction has finished.
        WebSocketInteropClient.create()
            .sendJSON(json {
                put("Controller", "User")
                put("Action", "Update")
                put("data", json { put("uid", userId) })
            })
            .close()

        writeJSON(res, json(0, null) { put("uid", user.id) })
    }

    override fun doDelete(req: HttpServletRequest, res: HttpServletResponse) {
        if (req.pathInfo == null) {
            writeJSON(res, json(1, "Missing URL parameter"))
            return
        }

        val userId = req.pathInfo!!.trimStart('/').toInt()
        val tokenUserId = req.getAttribute("user_id") as Int
        if (tokenUserId != userId) {
            writeJSON(res, json(1, "You can not delete a user that is not you"))
            return
        }

        val em = getEm(this)
        // The lookup and the removal run inside one transaction.
        em.withTransaction { remove(find(User::class.java, userId)) }

        WebSocketInteropClient.create()
            .sendJSON(json {
                put("Controller", "User")
                put("Action", "Delete")
                put("data", json { put("uid", userId) })
            })
            .close()
        // Success carries no message and no data.
        writeJSON(res, json(0))
    }
}
