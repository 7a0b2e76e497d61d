/*
 * Fetches the dispatcher's XML config for the installed app version on a background thread, hands
 * the body to XMLService, and then starts the Netty client that connects to the addresses the
 * parse stored.
 */
package com.fenvirio.user.ui.views.dispatcher

import android.content.Context
import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PullParseXml {
    private val debugUrl: String //配置调试地址
    private val releaseUrl: String //配置test服务器地址
    private val transitionUrl: String // 正式服预发环境
    private val formalUrl: String //配置正式环境地址

    init {
        debugUrl = "http://192.168.1.122:9125/query?platform=Android&version=V"
        releaseUrl = "http://192.168.1.151:9125/query?platform=Android&version=V"
        transitionUrl= "http://stage.dispatcher.app.example:9125/query?platform=Android&version=V"
        formalUrl = "https://dispatcher.app.example/query?platform=Android&version=V"
    }

    fun pullParseXml(context: Context) {
        val packageManager = context.packageManager
        val packInfo = packageManager.getPackageInfo(context.packageName, 0)
        // The version name is appended to a URL ending in "version=V", so a versionName of 1.2
        // requests "...version=V1.2".
        val versionName = packInfo.versionName
        try {
            // Network I/O runs on its own thread because Android rejects it on the main thread, so
            // pullParseXml returns as soon as the thread starts.
            val pullThread = Thread(object : Runnable {
                override fun run() {
                    try {
                        val url = URL(formalUrl + versionName)
                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "GET"
                        conn.connectTimeout = 5000
                        // Only a 200 response is parsed. Any other code ends the thread with
                        // nothing stored and no connection started.
                        if (conn.responseCode == 200) {
                            Log.e("XML","请求成功")
                            val inputStream: InputStream = conn.inputStream
                            val service = XMLService()
                            service.getDispatcherInfo(inputStream)
                            // This must follow getDispatcherInfo, because the bootstrap reads
                            // ConstStr.host and ConstStr.port, which that parse sets.
                            com.fenvirio.user.ui.views.netty.NettyClientBootstrap().startNetty()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            })
            pullThread.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
