package com.jalrivan.app.invite

import java.net.URLDecoder
import kotlin.text.Regex
import kotlin.text.RegexOption

object ContactInvite {
    private val USERNAME_RE = Regex("^[a-z0-9_]{3,20}$")

    private fun normalize(raw: String): String =
        raw.trim().removePrefix("@").trim().lowercase()

    fun build(username: String): String {
        val u = normalize(username)
        require(USERNAME_RE.matches(u)) { "invalid username: $username" }
        return "mesh://contact/$u"
    }

    /** 接受完整 mesh://contact/<username> 或裸用户名（可带 @），返回小写 username；无效返回 null。 */
    fun parse(input: String): String? {
        val s = input.trim()
        val m = Regex("^mesh://contact/([^/?#]+)", RegexOption.IGNORE_CASE).find(s)
        val raw = if (m != null) {
            try {
                // Decoding comes before normalize, so "%40ann" yields "ann"; a malformed escape
                // throws and parse returns null.
                URLDecoder.decode(m.groupValues[1], "UTF-8")
            } catch (e: IllegalArgumentException) {
                return null
            }
        } else s
        val u = normalize(raw)
        return if (USERNAME_RE.matches(u)) u else null
    }
}
