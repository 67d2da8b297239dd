package talnevo

import java.math.BigInteger
import java.security.MessageDigest

/**
 * A password hash is the SHA-512 digest of the password XOR that of the salt (the username), so the
 * salt's part can be swapped without knowing the password.
 */
object Crypto {
    private fun digest(text: String) = BigInteger(1, MessageDigest.getInstance("SHA-512").digest(text.toByteArray()))

    private fun hex(value: BigInteger) = "%0128x".format(value)

    fun hash(password: String, salt: String) = hex(digest(password).xor(digest(salt)))

    fun updateSalt(hash: String, oldSalt: String, newSalt: String) =
        hex(BigInteger(hash, 16).xor(digest(oldSalt)).xor(digest(newSalt)))
}
