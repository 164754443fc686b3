/*
 * Records recently tried IPs with timestamps in a shared, synchronized list, so callers can skip
 * any IP seen within the last minute.
 */
package com.ixvobex.canadavpn

import android.util.Log

object VpnHistory {
    private const val TAG = "VpnHistory"
    private const val TIMEOUT_MS = 60_000L // 1 minute
    
    data class IpRecord(val ip: String, val timestamp: Long)
    
    private val ipHistory = mutableListOf<IpRecord>()
    
    @Synchronized
    fun addIp(ip: String) {
        ipHistory.add(IpRecord(ip, System.currentTimeMillis()))
        cleanOldRecords()
    }
    
    @Synchronized
    fun clear() {
        ipHistory.clear()
        Log.d(TAG, "History cleared due to successful connection.")
    }
    
    @Synchronized
    fun shouldAbandon(ip: String): Boolean {
        val now = System.currentTimeMillis()
        for (record in ipHistory) {
            // The comparison is strict, so a record exactly 60,000 ms old no longer blocks its IP.
            if (record.ip == ip && now - record.timestamp < TIMEOUT_MS) {
                Log.d(TAG, "Abandoning IP $ip: Found in history within last 60 seconds.")
                return true
            }
        }
        return false
    }
    
    private fun cleanOldRecords() {
        val now = System.currentTimeMillis()
        // Pruning happens only inside addIp, so shouldAbandon rechecks each record's age itself.
        ipHistory.removeAll { now - it.timestamp > TIMEOUT_MS }
    }
}
