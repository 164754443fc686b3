/*
 * Checks VpnHistory's one-minute window on Robolectric's clock, which SystemClock.sleep advances
 * without blocking. An added IP is abandoned 59 999 ms later but not at 60 000 ms, an IP never
 * added is not abandoned, and clear() ends it at once.
 */
package com.ixvobex.canadavpn

import android.os.SystemClock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnHistoryTest {
    @Test
    fun anIpIsAbandonedUnderAMinuteAfterItWasSeen_andUntilCleared() {
        VpnHistory.clear()
        VpnHistory.addIp("198.51.100.10")
        SystemClock.sleep(59_999)
        assertTrue(VpnHistory.shouldAbandon("198.51.100.10"))
        assertFalse(VpnHistory.shouldAbandon("198.51.100.20"))
        SystemClock.sleep(1)
        assertFalse(VpnHistory.shouldAbandon("198.51.100.10"))

        VpnHistory.addIp("198.51.100.10")
        VpnHistory.clear()
        assertFalse(VpnHistory.shouldAbandon("198.51.100.10"))
    }
}
