package talnevo.servlets

import java.util.UUID
import javax.servlet.FilterChain
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.JPA.entities.User
import talnevo.utils.emf

/**
 * Sets the request attribute "user_id" to the id of the user whose API key comes as
 * "Authorization: Bearer <token>"; without a valid token the attribute stays absent.
 */
@WebFilter(value = ["/user", "/user/*"])
class AuthenticationController : HttpFilter() {
    override fun doFilter(req: HttpServletRequest, res: HttpServletResponse, chain: FilterChain) {
        req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { token ->
            emf.createEntityManager()
                .createQuery("SELECT u FROM User u WHERE u.apikey = :apikey", User::class.java)
                .setParameter("apikey", token)
                .resultList.firstOrNull()?.let { req.setAttribute("user_id", it.id) }
        }
        chain.doFilter(req, res)
    }

    companion object {
        fun generateApiKey() = UUID.randomUUID().toString()
    }
}
