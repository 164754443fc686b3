/*
 * Exposes coroutine work to Java callers as static functions that each take a caller-owned
 * CoroutineScope and report through a callback interface. Every function launches one coroutine in
 * that scope, so cancelling the scope drops any pending work and its callbacks. Blocking steps
 * (the token fetch and the cache-file read) are moved onto Dispatchers.IO with withContext.
 * Callbacks then run back in the scope's own context. No state is kept between calls beyond the
 * log tag.
 */
package com.ixvobex.canadavpn

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 协程辅助工具类，用于在Java代码中方便地使用协程功能
 * 提供了协程任务执行和异步操作的简化接口
 */
object CoroutineHelper {
    private const val DEBUG_TAG = "LwfdVPN-Auth"

    /**
     * 执行授权任务
     *
     * @param scope 协程作用域
     * @param serverApi VPN 连接
     * @param callback 授权结果回调
     */
    @JvmStatic
    fun executeAuthTask(
        scope: CoroutineScope,
        serverApi: VpnConnection,
        callback: AuthCallback
    ) {
        scope.launch {
            // 使用挂起函数来执行授权
            val result = withContext(Dispatchers.IO) {
                // Success means only that getServerToken returned without throwing: its return
                // value is discarded, and any Exception it throws is logged and turned into false.
                try {
                    // 获取 serverToken，失败即视为授权失败
                    serverApi.getServerToken()
                    Log.d(DEBUG_TAG, "token loaded")
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }

            // This runs after withContext returns, so both callbacks are invoked in the scope's
            // context rather than on the IO dispatcher.
            if (result) {
                Log.d(DEBUG_TAG, "auth success.")
                callback.onSuccess()
            } else {
                Log.d(DEBUG_TAG, "auth fail")
                callback.onFailure()
            }
        }
    }

    /**
     * 执行下载任务
     *
     * @param scope 协程作用域
     * @param context 应用上下文
     * @param currentIp 当前IP地址
     * @param url 下载地址
     * @param callback 下载结果回调
     */
    @JvmStatic
    fun executeDownloadTask(
        scope: CoroutineScope,
        context: android.content.Context,
        currentIp: String,
        url: String,
        callback: DownloadCallback
    ) {
        scope.launch {
            // A new manager is built for each call, seeded with the caller's current IP, and
            // download is called directly in the launched coroutine.
            val downloadManager = CoroutineDownloadManager(context, currentIp)
            val result = downloadManager.download(url)

            // Each result type maps to exactly one callback method; only Success and Failed carry
            // data (the IP and the error message).
            when (result) {
                is CoroutineDownloadManager.DownloadResult.Success -> {
                    callback.onSuccess(result.ip)
                }
                is CoroutineDownloadManager.DownloadResult.Failed -> {
                    callback.onFailed(result.errorMessage)
                }
                is CoroutineDownloadManager.DownloadResult.HostNotResolveable -> {
                    callback.onHostNotResolveable()
                }
                is CoroutineDownloadManager.DownloadResult.BannedIp -> {
                    callback.onBannedIp()
                }
            }
        }
    }

    /**
     * 加载当前IP地址
     *
     * @param scope 协程作用域
     * @param context 应用上下文
     * @param cacheFileName 缓存文件名
     * @param callback IP加载结果回调
     */
    @JvmStatic
    fun loadCurrentIp(
        scope: CoroutineScope,
        context: android.content.Context,
        cacheFileName: String,
        callback: IpLoadCallback
    ) {
        scope.launch {
            try {
                val ip = withContext(Dispatchers.IO) {
                    val cacheFile = File(context.getExternalCacheDir(), cacheFileName)
                    // A missing cache file is not an error: it yields an empty string, which still
                    // goes to onIpLoaded.
                    if (!cacheFile.exists()) return@withContext ""

                    FileInputStream(cacheFile).use { fis ->
                        val fc = fis.channel
                        // The whole file is mapped read-only and decoded with the platform default
                        // charset before JSON parsing.
                        val bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size())
                        val cs: CharSequence = Charset.defaultCharset().decode(bb)
                        val jsonObject = JSONObject(cs.toString())
                        // A missing "data" array, malformed JSON or an I/O error throws here and
                        // ends in onLoadFailed instead of onIpLoaded.
                        val jsonArray = jsonObject.getJSONArray("data")
                        for (i in 0 until jsonArray.length()) {
                            val ip = jsonArray.getJSONObject(i).optString("ip", "")
                            if (ip.isNotEmpty()) {
                                return@withContext ip
                            }
                        }
                        ""
                    }
                }
                callback.onIpLoaded(ip)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }
    }

    /**
     * 执行延迟任务
     *
     * @param scope 协程作用域
     * @param delayMs 延迟时间（毫秒）
     * @param callback 延迟任务回调
     */
    @JvmStatic
    fun executeDelayed(
        scope: CoroutineScope,
        delayMs: Long,
        callback: DelayedTaskCallback
    ) {
        scope.launch {
            // delay suspends rather than blocks; if the scope is cancelled first, onExecute never
            // runs.
            kotlinx.coroutines.delay(delayMs)
            callback.onExecute()
        }
    }

    /**
     * 执行两个顺序任务：先延迟，然后执行第一个任务，再延迟，再执行第二个任务
     *
     * @param scope 协程作用域
     * @param firstDelayMs 第一个任务的延迟时间（毫秒）
     * @param firstTask 第一个任务回调
     * @param secondDelayMs 第二个任务的延迟时间（毫秒）
     * @param secondTask 第二个任务回调
     */
    @JvmStatic
    fun executeSequentialDelayed(
        scope: CoroutineScope,
        firstDelayMs: Long,
        firstTask: DelayedTaskCallback,
        secondDelayMs: Long,
        secondTask: DelayedTaskCallback
    ) {
        scope.launch {
            kotlinx.coroutines.delay(firstDelayMs)
            firstTask.onExecute()

            // The second delay starts only after firstTask returns, so secondTask runs roughly
            // firstDelayMs + secondDelayMs plus firstTask's own run time after launch; if
            // firstTask throws, secondTask is skipped.
            kotlinx.coroutines.delay(secondDelayMs)
            secondTask.onExecute()
        }
    }

    /**
     * 授权结果回调接口
     */
    interface AuthCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * 下载结果回调接口
     */
    interface DownloadCallback {
        fun onSuccess(ip: String)
        fun onFailed(errorMessage: String)
        fun onHostNotResolveable()
        fun onBannedIp()
    }

    /**
     * IP加载结果回调接口
     */
    interface IpLoadCallback {
        /**
         * An empty string here means there was no cache file or no entry with a non-empty ip.
         */
        fun onIpLoaded(ip: String)
        fun onLoadFailed(e: Exception)
    }

    /**
     * 延迟任务回调接口
     */
    interface DelayedTaskCallback {
        fun onExecute()
    }
}
