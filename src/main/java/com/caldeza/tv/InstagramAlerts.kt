/*
 * Recognizes follow notifications and talks to the site's social-event endpoint; request sends an
 * optional JSON event with a bearer key and parses the JSON reply.
 */
package com.caldeza.tv

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object InstagramAlerts {
  private val follow = Regex(
    """^@?([\p{L}\p{N}_. ]{1,80}?)\s+(?:começou a seguir (?:você|voce|teu perfil)|começou a te seguir|começou a seguir-te|seguiu você|started following you|began following you|ha empezado a seguirte|empezó a seguirte)[.!]?$""",
    RegexOption.IGNORE_CASE,
  )

  fun follower(text: CharSequence?): String? =
    follow.matchEntire(text?.trim()?.toString().orEmpty())?.groupValues?.get(1)?.trim()

  fun endpoint(site: String): URL {
    val u = URL(site)
    require(u.protocol == "https" && u.userInfo == null && u.host.isNotEmpty())
    // Keeps only protocol, host and port, so any path or query typed in the site address is
    // dropped.
    return URL(u.protocol, u.host, u.port, "/api/tv/social-event")
  }

  fun request(site: String, key: String, event: JSONObject? = null): JSONObject {
    val c = endpoint(site).openConnection() as HttpURLConnection
    return try {
      c.connectTimeout = 8_000
      c.readTimeout = 8_000
      c.instanceFollowRedirects = false
      c.setRequestProperty("Authorization", "Bearer $key")
      if (event != null) {
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(event.toString().toByteArray()) }
      }
      // Any status but 200 throws with the code in the message; redirects are not followed.
      check(c.responseCode == HttpURLConnection.HTTP_OK) { "O site recusou a integração (${c.responseCode})." }
      c.inputStream.bufferedReader().use { JSONObject(it.readText()) }
    } finally {
      c.disconnect()
    }
  }
}
