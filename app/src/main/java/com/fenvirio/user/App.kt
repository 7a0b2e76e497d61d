/*
 * Sets up the whole process when the app starts. onCreate builds one OkHttpClient with 30 s read
 * and connect timeouts and a 60 s write timeout, and hands that same client to the Fresco loader
 * and to the OkHttp wrapper. It then sets up update prompts, the list refresher, the stored base
 * URL, the crash screen, JPush alias and other SDKs. The OkHttp callbacks add the stored token and
 * userId to request parameters and sign them. On codes 1003 to 1005 they clear user data and
 * prompt a relogin, with reloginDialog as the shared state that keeps that prompt single.
 */
package com.fenvirio.user

import android.app.Activity
import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.support.v7.app.AlertDialog
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.TagAliasCallback
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.commonsdk.UMConfigure
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.dialogs.CommitDialog
import com.fenvirio.user.ui.views.dispatcher.PullParseXml
import com.fenvirio.user.utils.CreateSign
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.Xy
import com.drarerex.xylibrary.instance.FrescoLoader
import com.drarerex.xylibrary.interfaces.Interfaces
import com.drarerex.xylibrary.okHttp.Header
import com.drarerex.xylibrary.okHttp.IOkInit
import com.drarerex.xylibrary.okHttp.OkHttp
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.utils.LogUtil.L
import com.drarerex.xylibrary.utils.VersionUtils
import com.drarerex.xylibrary.utils.Tools
import com.drarerex.xylibrary.utils.crashUtil.CrashActivity
import com.drarerex.xylibrary.utils.crashUtil.CrashItem
import com.drarerex.xylibrary.utils.crashUtil.ICrash
import com.drarerex.xylibrary.utils.downloadHelper.DownloadHelper
import com.drarerex.xylibrary.xRefresher.InitRefresher
import com.drarerex.xylibrary.xRefresher.XRefresher
import com.alibaba.fastjson.JSONObject
import com.facebook.imagepipeline.common.ResizeOptions
import android.widget.Button
import android.widget.TextView
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.concurrent.TimeUnit

class App : MultiDexApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installing here, before onCreate runs, lets classes from secondary dex files load before
        // any init code touches them.
        MultiDex.install(base)
    }

    override fun onCreate() {
        super.onCreate()
        val versionCode = VersionUtils.getVersionCode(this)
        // The flag depends only on parity: version code 12 passes true and 13 passes false.
        Xy.init(applicationContext, versionCode % 2 == 0)
        // Sharing one client gives image loading and API calls the same timeouts and connection
        // pool.
        val okHttpClient = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        initFresco(okHttpClient)
        initOkHttp(okHttpClient)
        initDownloadHelper()
        initXRefresher()
        initUrl()
        initCrash()
        initJPush()
        CrashReport.initCrashReport(applicationContext, ConstStr.appId, false)
        val appId = "YOUR_WECHAT_APP_ID"
        val api = WXAPIFactory.createWXAPI(this, appId, false)
        api.registerApp(appId)
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null)
        // The same parse runs again after every network error that was not cancelled.
        PullParseXml().pullParseXml(applicationContext)

    }

    private fun initCrash() {
        CrashActivity.setCrashOperation(Interfaces.CB<CrashItem> {

        }, object :ICrash{
            override fun getLayoutId():Int {
                return 0
            }

            override fun setViews(activity: CrashActivity, crashItem: CrashItem) {
                // The crash screen's layout must contain views with ids btn and tv, or these
                // lookups yield nothing to bind.
                val btn = activity.findViewById<Button>(R.id.btn)
                btn.setOnClickListener { activity.finish() }
                val tv = activity.findViewById<TextView>(R.id.tv)
                // Crash details appear only when Xy.isRelease() is false and L.showLog() is true;
                // otherwise the text is left blank.
                tv.text = if(!Xy.isRelease() && L.showLog()) crashItem.toString() else ""
            }
        })


    }

    private fun initFresco(okHttpClient: OkHttpClient) {
        FrescoLoader.init(okHttpClient, object : FrescoLoader.OnFrescoListener {
            override fun getUrlPreviewInObject(o: Any): String? {
                return if (o is String) {
                    // A preview is built only when the string carries "_wh" size data. The width
                    // is the ratio times 30, truncated: ratio 1.5 gives "url!45!30" and 0.5 gives
                    // "url!15!30".
                    val wh = Tools.getWidthHeightFromFilename(o, "_wh", "_")
                    if (!wh.isAvailable) {
                        null
                    } else String.format("%s!%d!30", o, (wh.aspectRatio * 30).toInt())
                } else null
            }

            // Both remaining hooks return null for every input, so only the preview URL is
            // customised.
            override fun getMaxResizeOptions(o: Any): ResizeOptions? {
                return null
            }

            override fun getUrlInObject(o: Any): String? {
                return null
            }
        })
    }

    private fun initOkHttp(okHttpClient: OkHttpClient) {
        OkHttp.init(object : IOkInit {
            override fun setParamsHeadersBeforeRequest(allParams: Param?, defaultHeader: Header?): Param? {
                //如果有登录就自动加入
                if(SP.getAccountSP().getString("token").isNotEmpty()){
                    allParams!!.add("token",SP.getAccountSP().getString("token"))
                }
                if(SP.getAccountSP().getString("userId").isNotEmpty()){
                    allParams!!.add("userId",SP.getAccountSP().getString("userId"))
                }
                // The sign is computed after token and userId are added, so it covers them; moving
                // this earlier would leave them out of the signature.
                defaultHeader!!.add("sign",
                        CreateSign.createSign(allParams!!))
                return null
            }

            override fun judgeResultWhenFirstReceivedResponse(call: Call?, response: Response?, json: JSONObject?): Int {
                // The server's code maps to a result: 0 gives 1, -1 gives -1, and 1, any other
                // value or a missing code gives 0; for example 1003 gives 0.
                val code = json!!.getInteger("code")
                if (code != null && code == 0) {
                    return 1
                }
                if (code != null && code == 1) {
                    return 0
                }
                if (code != null && code == -1) {
                    return -1
                }
                return 0

            }

            override fun judgeResultParseResponseFailed(call: Call?, parseErrorResult: String?, e: Exception?) {

            }

            override fun resultSuccessByJudge(call: Call?, response: Response?, json: JSONObject?, resultCode: Int): Boolean {
                val errorCode = json!!.getInteger("code")
                // Only codes 1003, 1004 and 1005 clear user data and prompt a relogin; both paths
                // return false.
                if((errorCode != null && errorCode == 1003
                        || errorCode != null && errorCode == 1004
                        || errorCode != null && errorCode == 1005)){
                    //清空用户信息
                    SP.clearAllUserInfo()
                    //提示重新登录
                    val topForegroundActivity = BaseActivity.getTopForegroundActivity(this@App)
                    topForegroundActivity?.runOnUiThread {
                        // A new dialog is created only while reloginDialog is null, so repeated
                        // failures do not stack prompts; either button clears it for the next expiry.
                        if(reloginDialog == null){
                            reloginDialog = CommitDialog(topForegroundActivity,
                                    CommitDialog.Options().setMessage(getString(R.string.loginAgain)),
                                    Interfaces.CB<Boolean> {
                                        reloginDialog = null
                                        if(it){
                                            // Only a confirming answer calls resetToLogin; user
                                            // info was already cleared before the dialog showed.
                                            resetToLogin(topForegroundActivity)
                                        }
                                    })
                            reloginDialog!!.show()
                        }
                    }
                   return false
                }
                return false
            }

            override fun networkError(call: Call?, isCanceled: Boolean) {
                // A request cancelled on purpose is no network error.
                if (isCanceled) return
                To.show("网络连接异常")
                PullParseXml().pullParseXml(applicationContext)
            }

            // Default params and headers pass through unchanged.
            override fun setDefaultParams(defaultParams: Param?): Param? {

                return defaultParams
            }

            override fun setDefaultHeader(defaultHeader: Header?): Header? {
                return defaultHeader
            }

            override fun receivedNetworkErrorCode(call: Call?, response: Response?) {

            }

        }, okHttpClient)


    }

    /**
     * 清空用户信息
     */
    fun resetToLogin(context: Context) {
        // Clears stored user info through SP; it starts no screen itself.
        SP.clearAllUserInfo()
    }

    /**
     * Non-null only while a relogin prompt is open; the dialog's callback sets it back to null.
     */
    var reloginDialog : CommitDialog? = null

    private fun initDownloadHelper() {
        // The four labels follow the constructor's order: update now, next time, updating, cancel
        // update.
        val options = DownloadHelper.DownloadOptions(getString(R.string.text_update_now), getString(R.string.text_update_next_time),
                getString(R.string.text_updating), getString(R.string.text_cancel_update))
        DownloadHelper.init(options, object : DownloadHelper.OnShowDownloadDialog() {
            override fun getConfirmDialogBuilder(activity: Activity, updateMessage: String): AlertDialog.Builder {
                return AlertDialog.Builder(activity).setTitle(getString(R.string.text_update_now))
                        .setMessage(updateMessage)
            }

            override fun getProgressDialogBuilder(activity: Activity): AlertDialog.Builder? {
                return null
            }
        })
    }

    private fun initXRefresher() {
        // Refresher requests get the default header but no default params; server errors go to
        // To.showMsg, and any failure dismisses the loading dialog.
        XRefresher.init(object : InitRefresher {

            override fun addDefaultParam(): Boolean {
                return false
            }

            override fun addDefaultHeader(): Boolean {
                return true
            }

            override fun handleError(call: Call, json: JSONObject) {
                To.showMsg(json)
            }

            override fun handleAllFailureSituation(call: Call, resultCode: Int) {
                BaseActivity.dismissLoadingDialog()
            }

        }, XRefresher.Options()
                .setPageParams("currentPage", "pageSize", 1)
                .setLoadingRefreshingArrowColorRes(intArrayOf(R.color.colorAccent)))
    }

    private fun initUrl() {
        // A stored url replaces Api.url only when non-empty; otherwise Api.url keeps its existing
        // value.
        if(SP.getAccountSP().getString("url").isNotEmpty()){
            Api.url = SP.getAccountSP().getString("url")
        }

    }

    /**
     * Kept on the App instance, so the count survives the repeated initJPush calls.
     */
    private var jPushAliasRetries = 0

    private fun initJPush() {
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)
        // The alias is the stored userId, which may be empty; only a non-empty userId is retried.
        val userId = SP.getAccountSP().getString("userId")
        try {
            JPushInterface.setAlias(this, userId, object : TagAliasCallback {
                override fun gotResult(code: Int, alias: String?, tags: Set<String>?) {
                    when (code) {
                        // Code 0 means the alias was set, so nothing more is done.
                        0 -> {
                        }
                        else -> if (userId.isNotEmpty() && jPushAliasRetries < 3) {
                            initJPush()
                            jPushAliasRetries++
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Exceptions from setAlias are printed and swallowed, so startup continues.
            e.printStackTrace()
        }
    }

}
