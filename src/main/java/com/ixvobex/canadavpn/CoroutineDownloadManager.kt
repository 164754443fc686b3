/*
 * Downloads a VPN server list on the IO dispatcher and reports the outcome as a DownloadResult. It
 * tries the given URL up to three times when a default hostname resolves, then tries a mirror URL
 * once. The body goes into a temp file, which is copied into the external cache as a JSON file and
 * then parsed. The first entry whose ovpn field decodes to non-empty text is written as the
 * profile file, and its ip is checked against VpnHistory. Every request gets the same timeouts,
 * redirect handling and headers, and HTTPS requests also get the socket factory from
 * SSLTrustManager.
 */
package com.ixvobex.canadavpn

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.github.kevinsawicki.http.HttpRequest
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.net.InetAddress
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class CoroutineDownloadManager(
    private val context: Context,
    private val currentIp: String = "",
) {
    companion object {
        private const val CONNECTION_TIMEOUT = 10000
        private const val READ_TIMEOUT = 15000
        private const val DEBUG_TAG = "LwfdVPN-Task"
    }

    /**
     * Success and BannedIp carry the saved entry's ip, which can be empty. Failed carries a
     * user-facing or exception message. HostNotResolveable is returned only when every download
     * failed and the hostname check had also failed.
     */
    sealed class DownloadResult {
        data class Success(val ip: String) : DownloadResult()
        data class BannedIp(val ip: String) : DownloadResult()
        data class Failed(val errorMessage: String) : DownloadResult()
        object HostNotResolveable : DownloadResult()
    }

    private val serverApi = VpnConnection(context)
    /**
     * Set by each download call before any request is made, and read afterwards to choose between
     * HostNotResolveable and Failed.
     */
    private var hostResolveable = true

    suspend fun download(url: String): DownloadResult = withContext(Dispatchers.IO) {
        val tmpFile = try {
            File.createTempFile("download", ".tmp")
        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }

        if (tmpFile == null) {
            return@withContext DownloadResult.Failed(context.getString(R.string.app_download_vpn_profile_fail))
        }

        // The hostname check gates only the primary URL; the mirror is still tried when resolution
        // fails.
        hostResolveable = isResolvingReady()
        var success = false
        
        if (hostResolveable) {
            // The range 0..2 gives three attempts; a non-OK status or any exception moves on to
            // the next one.
            for (retry in 0..2) {
                try {
                    success = realDownload(url, tmpFile)
                    if (success) break
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // Fall back to the mirror list when the primary URL could not be fetched
        if (!success) {
            try {
                success = realDownload(serverApi.SERVER_API_LIST_MIRROR_URL, tmpFile)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        if (!success) {
            tmpFile.delete()
            return@withContext if (!hostResolveable) {
                DownloadResult.HostNotResolveable
            } else {
                DownloadResult.Failed(context.getString(R.string.app_download_vpn_profile_fail))
            }
        }

        // The finally block removes the temp file whether parsing succeeds, returns Failed or
        // throws.
        return@withContext try {
            saveTaskReturnFile(tmpFile)
        } catch (ex: Exception) {
            ex.printStackTrace()
            DownloadResult.Failed(ex.message ?: "Unknown error")
        } finally {
            tmpFile.delete()
        }
    }

    private fun isResolvingReady(): Boolean {
        return try {
            // Any resolution exception, or a null or empty address, counts as not resolvable.
            val inAddress = InetAddress.getByName(context.getString(R.string.app_default_server_hostname))
            val ipAddress = inAddress.hostAddress
            !ipAddress.isNullOrEmpty()
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    private fun realDownload(url: String, file: File): Boolean {
        val req: HttpRequest = HttpRequest.get(url)
        setRequestCommon(req)
        Log.d(DEBUG_TAG, "Download url: $url")
        
        // Only an OK status counts as success; any other status returns false and nothing is
        // written to the file.
        return if (req.ok()) {
            req.receive(file)
            true
        } else {
            false
        }
    }

    private fun saveTaskReturnFile(file: File): DownloadResult {
        Log.d(DEBUG_TAG, "Downloaded file to: ${file.absolutePath}")
        val dir = context.externalCacheDir
        val jsonCache = File(dir, context.getString(R.string.app_default_cache_json))
        
        try {
            // The cache copy is best effort: an IOException here is logged, and parsing still goes
            // on from the temp file.
            jsonCache.delete()
            copyFile(file, jsonCache)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        val dest = File(dir, context.getString(R.string.app_default_ovpn_filename))
        try {
            val ip = saveOvpnToFile(file, dest)
            // An empty ip skips the abandon check but is still added to history and returned as
            // Success. A flagged ip is also recorded before BannedIp is returned.
            return if (ip.isNotEmpty() && VpnHistory.shouldAbandon(ip)) {
                VpnHistory.addIp(ip)
                DownloadResult.BannedIp(ip)
            } else {
                VpnHistory.addIp(ip)
                DownloadResult.Success(ip)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            return DownloadResult.Failed(ex.message ?: "Save failed")
        }
    }

    private fun copyFile(src: File, dst: File) {
        FileInputStream(src).channel.use { sourceChannel ->
            FileOutputStream(dst).channel.use { destinationChannel ->
                sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel)
            }
        }
    }

    private fun saveOvpnToFile(src: File, dest: File): String {
        var ip = ""
        var saved = false
        FileInputStream(src).use { inputStream ->
            inputStream.channel.use { channel ->
                val buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                // The whole file is memory-mapped and decoded with the platform default charset.
                val txt = Charset.defaultCharset().decode(buffer).toString()
                
                try {
                    val jTotal = JSONObject(txt)
                    val jData = jTotal.getJSONArray("data")
                    for (i in 0 until jData.length()) {
                        val jItem = jData.getJSONObject(i)
                        // The ip is overwritten for each entry before its profile is checked, so
                        // after the break it belongs to the entry that was saved.
                        ip = jItem.optString("ip", "")
                        
                        // getString throws when an entry lacks ovpn. That aborts the whole list
                        // through the IOException below instead of skipping the entry.
                        val ovpn = jItem.getString("ovpn")
                        if (ovpn.isNotEmpty()) {
                            val content = convertBase64(ovpn)
                            if (content.isNotEmpty()) {
                                writeStringToFile(dest, content)
                                saved = true
                                break
                            }
                        }
                    }
                    if (!saved) throw JSONException("No profile in the list")
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    // JSON errors, including the case of no usable profile, are rethrown as
                    // IOException with the failure text, so saveTaskReturnFile turns them into
                    // Failed.
                    throw IOException(context.getString(R.string.app_download_vpn_profile_fail), ex)
                }
            }
        }
        return ip
    }

    private fun writeStringToFile(outputFile: File, data: String) {
        try {
            // FileWriter replaces any existing profile. Write errors are logged and rethrown, and
            // they reach saveTaskReturnFile's catch.
            BufferedWriter(FileWriter(outputFile)).use { writer ->
                writer.write(data)
            }
        } catch (ex: IOException) {
            Log.w(DEBUG_TAG, ex.message, ex)
            throw ex
        }
    }

    private fun convertBase64(encoded: String): String {
        if (TextUtils.isEmpty(encoded))
            return ""

        try {
            val decode = Base64.decode(encoded, Base64.DEFAULT)
            return String(decode, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            // Text that is not valid base64 is returned unchanged, so it is written out as the
            // profile as it stands.
            return encoded
        }
    }

    /**
     * Timeouts are in milliseconds (10 s to connect, 15 s to read). The current ip, a tag and the
     * server token are sent as headers on every attempt, including the mirror.
     */
    private fun setRequestCommon(req: HttpRequest) {
        req.readTimeout(READ_TIMEOUT)
        req.connectTimeout(CONNECTION_TIMEOUT)
        req.followRedirects(true)
        req.header("X-IP", currentIp)
        req.header("X-Tag-ID", context.getString(R.string.app_default_query_tag))
        req.header("X-Token", serverApi.getServerToken())
        prepareHttpsCheck(req)
    }

    private fun prepareHttpsCheck(req: HttpRequest): HttpRequest {
        val conn = req.getConnection()
        if (conn is HttpsURLConnection) {
            // Only HTTPS connections get the SSLTrustManager socket factory; other connections are
            // returned unchanged.
            conn.setSSLSocketFactory(SSLTrustManager.instance().getSSLSocketFactory())
        }
        return req
    }
}
