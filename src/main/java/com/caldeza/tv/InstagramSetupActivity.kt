/*
 * Builds the setup screen in code, with fields for site and key and buttons to link, to open
 * notification-access settings and to unlink. Linking checks the key on a background thread and
 * posts the result back through runOnUiThread. Only a successful check saves the site, key and
 * handle that the listener service reads.
 */
package com.caldeza.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

class InstagramSetupActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val prefs = getSharedPreferences("instagram_alerts", MODE_PRIVATE)
    val box = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // Converts 20 dp to pixels, e.g. 40 px at density 2.0.
      val pad = (20 * resources.displayMetrics.density).toInt()
      setPadding(pad, pad, pad, pad)
    }
    fun label(text: String) = TextView(this).apply { this.text = text; textSize = 18f }.also(box::addView)
    label("Alertas Instagram")
    label("Use o celular que recebe as notificações do perfil cadastrado no painel do CaldeZa.")

    val site = EditText(this).apply {
      hint = "Endereço HTTPS do site"
      setSingleLine()
      // The key field, unlike this one, is never prefilled.
      setText(prefs.getString("site", "https://caldeza.example"))
    }
    box.addView(site)
    val key = EditText(this).apply {
      hint = "Chave do Instagram no painel"
      setSingleLine()
      inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    box.addView(key)
    val status = label(prefs.getString("handle", null)?.let { "Vinculado a @$it" } ?: "")
    val link = Button(this).apply {
      text = "Vincular celular"
      setOnClickListener {
      val address = site.text.toString().trim()
      val secret = key.text.toString().trim()
      isEnabled = false
      status.text = "Verificando perfil…"
      thread {
        val result = runCatching {
          val profile = InstagramAlerts.request(address, secret)
          // With no event, request sends a GET; the reply must give instagram as source and carry
          // a handle, or the error message is shown.
          check(profile.optString("source") == "instagram") { "Use a chave do Instagram." }
          profile.getString("handle")
        }
        runOnUiThread {
          // The activity may be gone when the thread finishes, so its views are left alone then.
          if (isDestroyed) return@runOnUiThread
          // Refers to the button, re-enabling it after success or failure.
          isEnabled = true
          result.onSuccess { handle ->
            prefs.edit().putString("site", address).putString("key", secret).putString("handle", handle).apply()
            key.text.clear()
            status.text = "Vinculado a @$handle. Autorize o acesso abaixo."
          }
          result.exceptionOrNull()?.let { status.text = it.message ?: "Falha na conexão." }
        }
      }
    }
  }
    box.addView(link)
    box.addView(Button(this).apply {
      text = "Autorizar acesso às notificações"
      setOnClickListener { startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) }
    })
    box.addView(Button(this).apply {
      text = "Desvincular celular"
      // The site stays saved for prefilling; without the key the service ignores new
      // notifications.
      setOnClickListener { prefs.edit().remove("key").remove("handle").apply(); status.text = "Celular desvinculado." }
    })
    setContentView(ScrollView(this).apply { addView(box, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) })
  }
}
