/*
 * Shared helpers for the servlets: one lazily built entity manager factory, a wrapper that begins
 * and commits a transaction, and builders and a writer for JSON responses.
 */
package talnevo.utils

import javax.persistence.EntityManager
import javax.persistence.EntityManagerFactory
import javax.persistence.Persistence
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletResponse
import org.json.JSONObject

/** The service's one factory, on the persistence unit of META-INF/persistence.xml. */
val emf: EntityManagerFactory by lazy { Persistence.createEntityManagerFactory("talnevo") }

/**
 * The servlet argument is not used, and each call opens a new entity manager that the caller owns
 * and must close.
 */
fun getEm(servlet: HttpServlet): EntityManager = emf.createEntityManager()

fun EntityManager.withTransaction(block: EntityManager.() -> Unit) {
    transaction.begin()
    block()
    transaction.commit()
}

fun json(block: JSONObject.() -> Unit) = JSONObject().apply(block)

/** {"error":1,"message":"..."}; a null message is left out. */
fun json(error: Int, message: String? = null, block: JSONObject.() -> Unit = {}) = json {
    put("error", error)
    put("message", message)
    block()
}

fun writeJSON(res: HttpServletResponse, obj: JSONObject) {
    // The content type is set before the writer is obtained, so the writer encodes in UTF-8.
    res.contentType = "application/json;charset=UTF-8"
    res.writer.write(obj.toString())
}
