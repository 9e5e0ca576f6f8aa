/*
 * Hashes a PIN with a per-PIN salt into lowercase hex SHA-256. make creates a fresh salt and hash,
 * and hash recomputes the value from a stored salt for comparison.
 */
package cc.galvevo.quiz.parent

import java.security.MessageDigest
import java.util.UUID

/** 密码哈希：sha256(salt+pin) 的十六进制 */
object Pin {
    fun hash(salt: String, pin: String): String {
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val b = md.digest((salt + pin).toByteArray(Charsets.UTF_8))
            // %02x turns each of the 32 digest bytes into two hex characters, giving 64 in all.
            return b.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /** 生成新盐，返回 (salt, hash) */
    fun make(pin: String): Pair<String, String> {
        // The salt is the first 16 hex characters of a random UUID with its dashes removed.
        val salt = UUID.randomUUID().toString().replace("-", "").take(16)
        return salt to hash(salt, pin)
    }
}
