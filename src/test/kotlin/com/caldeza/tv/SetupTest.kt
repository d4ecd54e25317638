package com.caldeza.tv

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupTest {
  @Test fun launcherOpensSetupScreen() {
    val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.caldeza.tv")!!
    val activity = Robolectric.buildActivity(InstagramSetupActivity::class.java, intent).setup().get()
    val box = (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
    assertEquals("https://caldeza.example", (box.getChildAt(2) as EditText).text.toString())
    assertEquals("Vincular celular", (box.getChildAt(5) as Button).text)
  }
}
