package com.fenvirio.user

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.drarerex.xylibrary.okHttp.OkHttp
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.account.IdentifyingCodeActivity
import com.fenvirio.user.ui.activity.account.LoginActivity
import com.fenvirio.user.ui.views.XItem
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import okhttp3.Call
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

/**
 * The host side of runs and tests: the server stand-in from stubs/, reached through the JVM's proxy
 * setting so the app's own URLs stay; the SMS codes it prints (its SMS gateway); the main looper.
 */
object Host {
    /**
     * A copy of everything printed to stdout, where the stub server logs SMS codes. Server threads
     * write to it too, hence the locking on out.
     */
    private val out = ByteArrayOutputStream()

    fun startServer() {
        // Port "0" asks for a free port. A port already set is kept.
        if (System.getProperty("stub.port") == null) System.setProperty("stub.port", "0")
        if (System.getProperty("stub.socketPort") == null) System.setProperty("stub.socketPort", "0")
        if (System.getProperty("stub.tlsPort") == null) System.setProperty("stub.tlsPort", "0")
        val server = StubServer.start()
        // The proxy settings route the app's http and https through the stub, so the app's URLs
        // need no change.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.tlsPort.toString())
        val tls = StubServer.trustContext().socketFactory
        // HTTPS connections made without their own factory trust the stub's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls)
        // The JDK's TLS (the https here on both ends) reads its named curves once, from the first provider that
        // has them. Robolectric puts Conscrypt first for each test, which refuses some of those curves, so the
        // JDK's TLS is started here, before that.
        tls.createSocket().close()
        // The check keeps repeated startServer calls from stacking one Tee on another.
        if (System.out !is Tee) System.setOut(Tee(System.out))
    }

    /** The last SMS code the server sent to [phone]. */
    fun smsCode(phone: String): String =
        Regex("\\[sms] to $phone .*?verification code (\\d+)").findAll(synchronized(out) { out.toString("UTF-8") })
            .last().groupValues[1]

    /** Runs the main looper (its clock too) until [done] holds, while requests answer on other threads. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idleFor also moves the looper clock 20 ms, so postDelayed work runs. The sleep gives
            // request threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // The check comes after done(), so a condition met right at the deadline still
            // returns.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Whether some thread is running code of [type] (a class or its inner classes) now. */
    fun running(type: Class<*>) = Thread.getAllStackTraces().keys.any { t -> t.stackTrace.any { it.className.startsWith(type.name) } }

    /** What a device has and Robolectric leaves out: an ANDROID_ID (also answered through Settings.System) and an IMEI. */
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId("860000000000001")
    }

    /**
     * Signs [phone] in as a user does: LoginActivity, then the SMS code typed into the four boxes of
     * IdentifyingCodeActivity. Returns the code screen (finished once signed in).
     */
    fun signIn(phone: String): Activity {
        device()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<XItem>(R.id.xiName).getView<EditText>(R.id.et).setText(phone)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        val code = Robolectric.buildActivity(IdentifyingCodeActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // zip pairs boxes with digits. A longer code loses its extra digits, and a shorter one
        // leaves boxes empty.
        listOf(R.id.xiPasswordOne, R.id.xiPasswordTwo, R.id.xiPasswordThree, R.id.xiPasswordFour).zip(smsCode(phone).toList())
            .forEach { (box, digit) -> code.findViewById<XItem>(box).getView<EditText>(R.id.et).setText(digit.toString()) }
        // A stored token marks the sign-in request as done.
        idleUntil { SP.getAccountSP().getString("token").isNotEmpty() }
        return code
    }

    /** Calls the API as the app does (token, sign) and returns the answer. */
    fun api(url: String, p: Param = Param()): JSONObject {
        var out: JSONObject? = null
        OkHttp.Builder().url(url).body(p).call(object : OkResponseListener() {
            override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) { out = json }
            override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) { out = json }
        })
        // out is set on an OkHttp thread. A null json from either callback keeps waiting until the
        // timeout.
        idleUntil { out != null }
        return out!!
    }

    /** The view tree below [v] with ids and texts, one view a line. */
    fun dump(v: View, depth: Int = 0, sb: StringBuilder = StringBuilder()): String {
        // Hidden views, both INVISIBLE and GONE, are left out together with all their children.
        if (v.visibility != View.VISIBLE) return sb.toString()
        // id > 0 skips NO_ID. Generated ids have no resource name, so the lookup throws and the id
        // is left blank.
        val id = if (v.id > 0) try { "#" + v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        val text = if (v is TextView && v.text.isNotEmpty()) " \"${v.text}\"" else ""
        sb.append("  ".repeat(depth)).append(v.javaClass.simpleName).append(id).append(text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, sb)
        return sb.toString()
    }

    /**
     * Every byte goes both to the real stdout and to out. The true turns on autoflush.
     */
    private class Tee(val sys: PrintStream) : PrintStream(object : java.io.OutputStream() {
        override fun write(b: Int) { sys.write(b); synchronized(out) { out.write(b) } }
        override fun write(b: ByteArray, off: Int, len: Int) { sys.write(b, off, len); synchronized(out) { out.write(b, off, len) } }
    }, true)
}
