/*
 * Checks the request layer the app builds on its HTTP library. It covers signed requests carrying
 * token and userId, the mapping of server codes to success, and the stale-token path that clears
 * the user and shows one re-login dialog. It also covers network failures that send the dispatcher
 * request again, the dispatcher filling in server addresses, and the socket client's ping and
 * login after reconnecting. Results are read mostly from the server's log, which Host keeps in a
 * private stream read by reflection. Tests that change Api.url also null ApiHelper.api, and
 * restore both in a finally block.
 */
package com.fenvirio.user.jobs

import android.app.ActivityManager
import android.app.Dialog
import android.content.ComponentName
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.drarerex.xylibrary.okHttp.IOkInit
import com.drarerex.xylibrary.okHttp.OkHttp
import com.drarerex.xylibrary.utils.serverApiHelper.ApiHelper
import com.fenvirio.user.Api
import com.fenvirio.user.App
import com.fenvirio.user.ConstStr
import com.fenvirio.user.Host
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.setting.AboutUsActivity
import com.fenvirio.user.ui.activity.setting.NotificationsSettingActivity
import com.fenvirio.user.ui.views.dispatcher.PullParseXml
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/** Requests (signing, token, codes, re-login, failures), the dispatcher and the socket client. */
@RunWith(RobolectricTestRunner::class)
class SysRequestsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = Host.startServer()
    }

    /** What the server has printed (its [api]/[dispatcher]/[socket] lines), as Host keeps it. */
    private fun serverLog(): String {
        // The log lives in Host's private static field. ByteArrayOutputStream's own methods lock
        // on the stream, so synchronizing on it keeps the read from interleaving with a write.
        val out = Host::class.java.getDeclaredField("out").apply { isAccessible = true }.get(null) as ByteArrayOutputStream
        return synchronized(out) { out.toString("UTF-8") }
    }

    /**
     * Counts by splitting: a log that holds the text twice splits into three parts, giving 2.
     */
    private fun count(s: String) = serverLog().split(s).size - 1

    /** No dispatcher request (App's start-up one included) is still under way. */
    private fun dispatcherDone() = !Host.running(PullParseXml::class.java)

    private fun openNotices(from: BaseActivity): NotificationsSettingActivity {
        NotificationsSettingActivity.startThis(from)
        // Under Robolectric, startThis only records an intent. The screen is built from that
        // intent and set up, which is where its notice-status request goes out.
        return Robolectric.buildActivity(NotificationsSettingActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /**
     * Picks re-login dialogs by message text from every dialog shown so far, so the count spans
     * the whole test.
     */
    private fun reloginDialogs() = ShadowDialog.getShownDialogs().filter {
        (it as Dialog).findViewById<TextView>(R.id.tvMessage)?.text == RuntimeEnvironment.getApplication().getString(R.string.loginAgain) }

    @Test
    fun signedInRequestCarriesTokenUserIdAndSign() {
        val code = Host.signIn("13800060001") as BaseActivity
        val uid = SP.getAccountSP().getString("userId")
        openNotices(code)
        // The server answers 1001 to a bad sign, 1003/1004 to a missing or wrong token/userId.
        Host.idleUntil { serverLog().contains("message/queryNoticeStatus user=$uid -> 0") }
    }

    @Test
    fun serverCodesMapAsAppSays() {
        // The app's IOkInit is read from OkHttp's private static okInit.
        val init = OkHttp::class.java.getDeclaredField("okInit").apply { isAccessible = true }.get(null) as IOkInit
        // Codes 0, 1, -1, 7 and a missing code are judged in turn. Only 0 maps to 1, -1 stays -1,
        // and 1, 7 and no code all give 0.
        val judged = listOf(0, 1, -1, 7, null).map { c ->
            init.judgeResultWhenFirstReceivedResponse(null, null, JSONObject().apply { if (c != null) put("code", c) }) }
        assertEquals(listOf(1, 0, -1, 0, 0), judged)
        assertFalse(init.resultSuccessByJudge(null, null, JSONObject().fluentPut("code", 1), 0))
    }

    @Test
    fun staleTokenClearsUserAndAsksToSignInAgainOnce() {
        val code = Host.signIn("13800060002") as BaseActivity
        // Replaces the token with one the server does not accept.
        SP.getAccountSP().put("token", "0123456789abcdef")
        // The device's task list (Robolectric keeps none) has the notices screen on top.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = ComponentName(app, NotificationsSettingActivity::class.java) }))
        openNotices(code)
        Host.idleUntil { reloginDialogs().isNotEmpty() }
        // Once the dialog is up, token and userId have both been cleared to empty strings.
        assertEquals("", SP.getAccountSP().getString("token"))
        assertEquals("", SP.getAccountSP().getString("userId"))
        openNotices(code) // now without a token: 1003
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "请先登录" }
        // The second failure shows a toast but no new dialog, so the count stays at one.
        assertEquals(1, reloginDialogs().size)
        val dialog = reloginDialogs()[0] as Dialog
        dialog.findViewById<TextView>(R.id.tvCommit).performClick()
        assertFalse(dialog.isShowing)

        // signed in again, the next expiry asks again
        while (shadowOf(code).nextStartedActivity != null) Unit
        // Signing in again and staling the token once more must raise a second dialog, so the
        // once-only limit resets after sign-in.
        Host.signIn("13800060002")
        SP.getAccountSP().put("token", "0123456789abcdef")
        openNotices(code)
        Host.idleUntil { reloginDialogs().size == 2 }
    }

    @Test
    fun networkFailureToastsAndAsksDispatcherAgainAndBadAnswerIsSurvived() {
        // Waits out any dispatcher request, App's start-up one included, so the counts taken below
        // are stable.
        Host.idleUntil { dispatcherDone() }
        val host = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so requests to it fail to connect.
        val dead = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        var served = false
        // Answers every path with 200 and an HTML page instead of JSON; served records that a
        // request reached it.
        val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> served = true
                val b = "<html><body>gateway</body></html>".toByteArray()
                ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start() }
        try {
            // This baseline makes the wait below require a new dispatcher request.
            val asked = count("[dispatcher]")
            Api.url = "http://127.0.0.1:$dead"; ApiHelper.api = null
            openNotices(host)
            // The connection failure shows the network toast and sends a new dispatcher request.
            // Once that finishes, Api.url holds the dispatcher's address again.
            Host.idleUntil { ShadowToast.getTextOfLatestToast() == "网络连接异常" && count("[dispatcher]") > asked }
            Host.idleUntil { dispatcherDone() }
            assertEquals("http://apiuser.example", Api.url)

            // Toasts are reset so the count below covers only the gateway attempt.
            ShadowToast.reset()
            Api.url = "http://127.0.0.1:${gateway.address.port}"; ApiHelper.api = null
            val screen = openNotices(host)
            // The HTML answer must be survived: the latest dialog closed, no toast, and the screen
            // still open.
            Host.idleUntil { served && !ShadowDialog.getLatestDialog().isShowing }
            assertEquals(0, ShadowToast.shownToastCount())
            assertFalse(screen.isFinishing)
        } finally {
            // Stops the gateway and restores the address even when an assertion failed.
            gateway.stop(0)
            Api.url = "http://apiuser.example"; ApiHelper.api = null
        }
    }

    @Test
    fun dispatcherSetsAddressesUsedByTheNextStart() {
        Host.idleUntil { dispatcherDone() }
        // Every address the dispatcher sets is blanked, along with the stored url, so the values
        // checked below can come only from this run.
        Api.url = ""; ConstStr.headPrefix = ""; ConstStr.host = ""; ConstStr.port = 0; ConstStr.mobiledomain = ""
        SP.getAccountSP().put("url", "")
        val app = RuntimeEnvironment.getApplication()
        PullParseXml().pullParseXml(app)
        // The test also waits for mobiledomain, the last value checked, to be filled, not only for
        // the request to end.
        Host.idleUntil { dispatcherDone() && ConstStr.mobiledomain.isNotEmpty() }
        assertEquals("http://apiuser.example", Api.url)
        assertEquals("http://apiuser.example", SP.getAccountSP().getString("url"))
        assertEquals("http://apiuser.example/avatar/", ConstStr.headPrefix)
        assertEquals("127.0.0.1", ConstStr.host)
        // The socket port must match the stub server's socket port.
        assertEquals(StubServer.start().socketPort, ConstStr.port)
        assertEquals("http://m.apiuser.example", ConstStr.mobiledomain)
        Api.url = ""
        // With Api.url blanked, App's private initUrl brings back the dispatcher's address that
        // was stored under url.
        App::class.java.getDeclaredMethod("initUrl").apply { isAccessible = true }.invoke(app)
        assertEquals("http://apiuser.example", Api.url)
    }

    @Test
    fun socketClientSendsPingAndLoginAfterReconnect() {
        Host.signIn("13800060003")
        val uid = SP.getAccountSP().getString("userId")
        // Waits up to 15 seconds for the socket client's ping for this user to be logged.
        Host.idleUntil(15000) { serverLog().contains("[socket] PING from user $uid (13800060003): ok") }
        // The server resets every connection; each client connects again, once, and logs the user in.
        @Suppress("UNCHECKED_CAST")
        val clients = (StubServer::class.java.getDeclaredField("clients").apply { isAccessible = true }.get(StubServer.start()) as Set<Socket>).toList()
        val login = "[socket] LOGIN from user $uid (13800060003): ok"
        val before = count(login)
        // SO_LINGER on with 0 makes close send a reset rather than a normal shutdown.
        clients.forEach { it.setSoLinger(true, 0); it.close() }
        Host.idleUntil { count(login) >= before + clients.size }
        // Waits one more second, then requires an exact count, so no client logged in twice.
        Thread.sleep(1000)
        assertEquals(before + clients.size, count(login))
    }
}
