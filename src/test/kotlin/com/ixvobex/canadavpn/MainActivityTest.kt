package com.ixvobex.canadavpn

import android.content.Intent
import android.view.View
import de.blinkt.openvpn.api.IOpenVPNAPIService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun withoutOpenVpn() = shadowOf(app).declareActionUnbindable(IOpenVPNAPIService::class.java.name)

    private fun MainActivityKt.view(id: Int) = findViewById<View>(id)

    @Test
    fun withoutOpenVpn_installViewOpensTheStore() {
        withoutOpenVpn()
        val activity = Robolectric.buildActivity(MainActivityKt::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.view(R.id.goto_install_openvpn).visibility)
        assertEquals(View.GONE, activity.view(R.id.list_container).visibility)
        for (id in listOf(R.id.install_openvpn_icon, R.id.install_openvpn_text, R.id.btn_install)) {
            activity.view(id).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("market://details?id=de.blinkt.openvpn", intent.dataString)
        }
    }
}
