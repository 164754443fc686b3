package com.ixvobex.canadavpn

import android.content.Context
import com.github.kevinsawicki.http.HttpRequest
import java.io.IOException
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The app's API server: its URLs are built from the settings on app_default_server_hostname.
 */
class VpnConnection(context: Context) {
    private val hostname = context.getString(R.string.app_default_server_hostname)

    val SERVER_API_LIST_URL = context.getString(R.string.app_server_api_list_url, hostname)
    val SERVER_API_LIST_MIRROR_URL = context.getString(R.string.app_server_api_list_mirror_url, hostname)
    private val SERVER_API_TOKEN_URL = context.getString(R.string.app_server_api_token_url, hostname)

    /**
     * Fetches a fresh token from the API server. Throws when the server can't be reached or
     * issues none.
     */
    fun getServerToken(): String {
        val req = HttpRequest.get(SERVER_API_TOKEN_URL)
        val conn = req.getConnection()
        if (conn is HttpsURLConnection) {
            conn.setSSLSocketFactory(SSLTrustManager.instance().getSSLSocketFactory())
        }
        if (!req.ok()) {
            throw IOException("Token request failed: HTTP ${req.code()}")
        }
        return JSONObject(req.body()).getString("token")
    }
}
