/*
 * Each case runs the app through HostDriver.drive against a local HTTPS MockWebServer, then checks
 * the returned transcript, the "instagram_alerts" preferences and the requests the server
 * recorded. Replies are queued before driving and are used in queue order, while takeRequest
 * returns requests in arrival order. The preference keys site, key and handle hold the link state,
 * and cases preset them through linked. InstagramAlerts.follower and InstagramAlerts.endpoint are
 * also checked directly, without the app running.
 */
package com.caldeza.tv

import android.content.Context
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Jobs run through HostDriver, which starts the app from its manifest.
@RunWith(RobolectricTestRunner::class)
class SetupTest {
  private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("instagram_alerts", Context.MODE_PRIVATE)
  private val server = MockWebServer().apply {
    val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
    // This replaces the process-wide default factory, so every HttpsURLConnection trusts the
    // server's self-made localhost certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
  }
  /**
   * The server's root URL includes its port, so it is read again each time instead of being fixed.
   */
  private val site get() = server.url("/").toString()
  /**
   * An uncommitted editor is returned, so callers must commit for the link to take effect.
   */
  private val linked get() = prefs.edit().putString("site", site).putString("key", "k1")
  /**
   * Missing keys give null, so an unlinked state reads as three nulls.
   */
  private val saved get() = listOf("site", "key", "handle").map { prefs.getString(it, null) }

  private fun drive(steps: String, vararg replies: MockResponse) =
    replies.forEach(server::enqueue).let { HostDriver().drive(steps).joinToString("\n") }

  private fun reply(body: String = "{}") = MockResponse().setBody(body)
  private fun post(text: String) = "post=com.instagram.android|Instagram|$text"
  /**
   * takeRequest blocks until the next request arrives and parses its body as a JSON event.
   */
  private fun event() = JSONObject(server.takeRequest().body.readUtf8())

  @Test fun launcherOpensSetupScreen() {
    assertTrue(drive("").contains("https://caldeza.example |  |  | Vincular celular"))
  }

  @Test fun linkSavesProfile() {
    assertTrue(drive("site=$site;key=k1;tap=Vincular celular", reply("""{"source":"instagram","handle":"caldeza"}""")).contains("Vinculado a @caldeza. Autorize o acesso abaixo."))
    assertEquals(listOf(site, "k1", "caldeza"), saved)
    val seen = server.takeRequest()
    assertEquals(listOf("GET", "/api/tv/social-event", "Bearer k1"), listOf(seen.method, seen.path, seen.getHeader("Authorization")))
  }

  @Test fun linkFailuresShowTheirMessage() {
    // The two taps use the replies in order: a 401 first, then a 200 whose source is not
    // instagram, and neither saves anything.
    val shown = drive("site=$site;tap=Vincular celular;tap=Vincular celular", reply().setResponseCode(401), reply("""{"source":"tiktok"}"""))
    assertTrue(shown.contains("O site recusou a integração (401).\ntap=Vincular celular -> status: Use a chave do Instagram."))
    assertEquals(listOf(null, null, null), saved)
  }

  @Test fun authorizeOpensListenerSettings() {
    assertTrue(drive("tap=Autorizar acesso às notificações").contains("started android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
  }

  @Test fun unlinkKeepsSite() {
    linked.putString("handle", "h").commit()
    val shown = drive("tap=Desvincular celular")
    assertTrue(shown.contains("| $site |") && shown.contains("Celular desvinculado."))
    assertEquals(listOf(site, null, null), saved)
  }

  @Test fun followAlertReachesSite() {
    linked.commit()
    // The empty reply answers the single event POST that a follow notification should cause.
    drive(post("maria começou a seguir você."), reply())
    val event = event()
    assertEquals("maria", event.getString("name"))
    // "/9j/" is how the JPEG start bytes begin in base64, so the photo must be an encoded JPEG.
    assertTrue(event.getString("id").endsWith(":maria") && event.getString("photo").startsWith("data:image/jpeg;base64,/9j/"))
  }

  @Test fun serviceIgnoresOthersAndRetries() {
    // Nothing is stored yet, so this notification must send nothing, and no reply is queued.
    drive(post("ana started following you"))
    linked.commit()
    // The other package and the group summary should be skipped, so both queued replies go to the
    // bia event: a 503 and then the resend.
    drive("post=com.other|Instagram|ana seguiu você;${post("ana seguiu você")}|summary;${post("bia seguiu você")}", reply().setResponseCode(503), reply())
    // Both recorded requests name bia, which shows the refused event was resent and the skipped
    // ones never arrived.
    repeat(2) { assertEquals("bia", event().getString("name")) }
  }

  @Test fun followerPhrases() {
    val texts = listOf("maria começou a seguir você.", "john_doe started following you", "juan ha empezado a seguirte!", "@ana seguiu você", "ana curtiu sua foto.")
    // A leading "@" is dropped, and text that is not a follow phrase gives null.
    assertEquals(listOf("maria", "john_doe", "juan", "ana", null), texts.map(InstagramAlerts::follower))
  }

  @Test fun endpointKeepsOnlyOrigin() {
    // The path and query are dropped while the scheme, host and port are kept.
    assertEquals("https://h.example:8443/api/tv/social-event", InstagramAlerts.endpoint("https://h.example:8443/painel?x=1").toString())
    // Plain http and URLs carrying user info both throw IllegalArgumentException.
    for (bad in listOf("http://h.example", "https://u:p@h.example")) assertThrows(IllegalArgumentException::class.java) { InstagramAlerts.endpoint(bad) }
  }
}
