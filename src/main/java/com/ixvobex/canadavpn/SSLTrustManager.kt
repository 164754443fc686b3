/*
 * Supplies a TLS socket factory whose SSLContext has this class as its only trust manager. Both
 * check methods are empty, so no certificate chain makes them throw, and no issuer is listed as
 * accepted. VpnConnection.getServerToken sets this factory on its HTTPS connection.
 */
package com.ixvobex.canadavpn

import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Accepts the API server's self-signed certificate.
 */
class SSLTrustManager private constructor() : X509TrustManager {
    private val sslContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(this@SSLTrustManager), SecureRandom())
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

    fun getSSLSocketFactory(): SSLSocketFactory = sslContext.socketFactory

    companion object {
        /**
         * Built once when the companion loads, so every caller shares one SSLContext.
         */
        private val INSTANCE = SSLTrustManager()

        @JvmStatic
        fun instance(): SSLTrustManager = INSTANCE
    }
}
