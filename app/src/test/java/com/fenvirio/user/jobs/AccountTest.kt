/*
 * Runs each account flow end to end through real screens built by Robolectric, against the stub
 * server that Host.startServer sets up once for the class. The helpers read and type into views by
 * id. next() waits for the screen an activity started and builds it from that intent. SMS codes
 * come from Host.smsCode, which reads the server's printed output. Each test uses its own phone
 * number, so users made on the shared server in one test never meet another, while SP starts empty
 * for every test.
 */
package com.fenvirio.user.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fenvirio.user.Api
import com.fenvirio.user.Host
import com.fenvirio.user.R
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.account.IdentifyingCodeActivity
import com.fenvirio.user.ui.activity.account.InputPasswordActivity
import com.fenvirio.user.ui.activity.account.LoginActivity
import com.fenvirio.user.ui.activity.account.SetPasswordActivity
import com.fenvirio.user.ui.activity.account.TieupPhoneActivity
import com.fenvirio.user.ui.activity.address.AddAddressActivity
import com.fenvirio.user.ui.activity.main.MainActivity
import com.fenvirio.user.ui.activity.me.MineActivity
import com.fenvirio.user.ui.activity.setting.SafeSettingActivity
import com.fenvirio.user.ui.activity.setting.SettingActivity
import com.fenvirio.user.ui.activity.start.SplashActivity
import com.fenvirio.user.ui.views.ViewItem
import com.fenvirio.user.ui.views.XItem
import com.fenvirio.user.utils.BaseUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Sign-in, SMS code, forgotten password, passwords, phone change, logout, auto-login. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * One server serves every test in the class, so the printed SMS log holds codes for many
     * phones; Host.smsCode takes the last one for the given phone.
     */
    companion object {
        @BeforeClass @JvmStatic fun server() = Host.startServer()
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    /**
     * The EditText inside an XItem is always under R.id.et; the default item is the one the login
     * and password screens type into.
     */
    private fun et(a: Activity, xi: Int = R.id.xiName): EditText = a.v<XItem>(xi).getView(R.id.et)
    private fun err(a: Activity) = a.v<TextView>(R.id.tvError).text.toString()
    /**
     * The text on the right of a ViewItem row, where safe settings shows states such as noSetting
     * or the masked phone.
     */
    private fun label(a: Activity, vi: Int) = a.v<ViewItem>(vi).getView<TextView>(R.id.viArrow).text.toString()
    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    private fun boxes(a: Activity) = listOf(R.id.xiPasswordOne, R.id.xiPasswordTwo, R.id.xiPasswordThree, R.id.xiPasswordFour).map { et(a, it) }
    /**
     * One digit per box; zip stops at the shorter list, so only the first four digits of a longer
     * code are typed.
     */
    private fun typeCode(a: Activity, code: String) = boxes(a).zip(code.toList()).forEach { (b, d) -> b.setText(d.toString()) }
    /**
     * Same length, each digit moved up by one with 9 wrapping to 0, so no digit matches: "1390"
     * gives "2401".
     */
    private fun wrong(code: String) = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    /** The screen [from] started (waiting for it), checked to be [cls], created as the app would. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Peeking keeps the wait from using up the intent, which nextStartedActivity then pops;
        // setup() creates, starts and resumes the screen with that intent, so extras such as
        // "type" reach it.
        Host.idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The CommitDialog on screen once it shows [message]. */
    private fun dialog(message: String): android.app.Dialog {
        // == true turns a missing dialog or message view into false, so the wait goes on until the
        // right dialog shows instead of failing at once.
        Host.idleUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() == message } == true }
        return ShadowDialog.getLatestDialog()
    }

    /** Signs in by SMS (Host.signIn); the started-screen queue, newest first, is emptied after it. */
    private fun signIn(phone: String) {
        Host.signIn(phone)
        // The code screen starts further screens once signed in; without this, the next next()
        // call would pop one of those instead of the screen the test opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    private fun openLogin(phone: String): LoginActivity {
        // Cleared for the same reason, so next() finds what this login starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        Host.device()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        et(login).setText(phone)
        login.v<Button>(R.id.btnLogin).performClick()
        return login
    }

    private fun setPassword(set: Activity, pw: String, again: String = pw) {
        set.v<EditText>(R.id.etPasswordOne).setText(pw)
        set.v<EditText>(R.id.etPasswordTwo).setText(again)
        set.v<Button>(R.id.btnConfirm).performClick()
    }

    /** A user registered by SMS who then set [pw] (Safe settings' SetPasswordActivity type 1), signed out again; its userId. */
    private fun userWithPassword(phone: String, pw: String): String {
        signIn(phone)
        // Read before clearAllUserInfo below empties the account store.
        val userId = SP.getAccountSP().getString("userId")
        val set = Robolectric.buildActivity(SetPasswordActivity::class.java, Intent().putExtra("type", 1)).setup().get()
        setPassword(set, pw)
        Host.idleUntil { set.isFinishing }
        // Signs out on the device only; the server keeps the user and the password, so openLogin
        // with this phone then leads to InputPasswordActivity.
        SP.clearAllUserInfo()
        return userId
    }

    /** Password login on InputPasswordActivity type 0 (closes once signed in). */
    private fun logIn(screen: InputPasswordActivity, pw: String) {
        et(screen).setText(pw)
        screen.v<Button>(R.id.btnLogin).performClick()
        Host.idleUntil { screen.isFinishing }
    }

    @Test
    fun phoneSignInSendsACodeOrAsksForThePassword() {
        Host.device()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val btn = login.v<Button>(R.id.btnLogin)
        // Ten digits keep the button disabled; eleven enable it even with a leading 2, and that
        // number's error is read only after idling.
        et(login).setText("1380001000")
        assertFalse(btn.isEnabled)
        et(login).setText("23800010001")
        assertTrue(btn.isEnabled)
        btn.performClick()
        Host.idleUntil { err(login).isNotEmpty() }
        assertEquals("请输入正确的手机号", err(login))

        val phone = "13800010001"
        // A phone with no password gets the code screen with type 0; the forgotten-password path
        // uses type 1.
        val code = next(openLogin(phone), IdentifyingCodeActivity::class.java)
        assertEquals(0, code.intent.getIntExtra("type", -1))
        // The number is grouped 3-4-4: "13800010001" ends the text as "138 0001 0001".
        assertTrue(code.v<TextView>(R.id.tvSendCode).text.endsWith("138 0001 0001"))
        assertEquals(str(R.string.verifyCodeSent), ShadowToast.getTextOfLatestToast())
        // smsCode calls last() on its matches, which throws if the server printed no code for this
        // phone, so this line checks that one was sent.
        Host.smsCode(phone)

        userWithPassword("13800010011", "secret123")
        val pw = next(openLogin("13800010011"), InputPasswordActivity::class.java)
        assertEquals(0, pw.intent.getIntExtra("type", -1))
        assertEquals(View.VISIBLE, pw.v<View>(R.id.rlOther).visibility)
    }

    @Test
    fun passwordLoginStoresTheUserAndClosesSignIn() {
        val phone = "13800010002"
        val userId = userWithPassword(phone, "secret123")
        val login = openLogin(phone)
        val pw = next(login, InputPasswordActivity::class.java)
        val btn = pw.v<Button>(R.id.btnLogin)
        // Seven characters keep login disabled and eight enable it.
        et(pw).setText("1234567")
        assertFalse(btn.isEnabled)
        et(pw).setText("12345678")
        assertTrue(btn.isEnabled)
        btn.performClick()
        Host.idleUntil { err(pw).isNotEmpty() }
        // A wrong password leaves an error and no stored token.
        assertEquals("手机号或密码错误", err(pw))
        assertEquals("", SP.getAccountSP().getString("token"))

        logIn(pw, "secret123")
        assertTrue(login.isFinishing)
        // The token has 32 characters, and userId matches the one read before signing out, so the
        // same user came back; login under the password screen finished too.
        assertEquals(32, SP.getAccountSP().getString("token").length)
        assertEquals(userId, SP.getAccountSP().getString("userId"))
        assertEquals(phone, SP.getAccountSP().getString("account"))
        // photos holds whatever Api.headParser makes of an empty value.
        assertEquals(Api.headParser(""), SP.getAccountSP().getString("photos"))
    }

    @Test
    fun smsCodeLogsInAndAWrongCodeIsClearedForAnotherTry() {
        // Emptied so the wait below sees MainActivity load the service phone again rather than
        // keep a value from an earlier test.
        BaseUtils.servePhone = ""
        Host.device()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.idleUntil { BaseUtils.servePhone.isNotEmpty() }

        val phone = "13800010003"
        val code = next(openLogin(phone), IdentifyingCodeActivity::class.java)
        code.v<TextView>(R.id.tvContactService).performClick()
        // The message is the phoneToService text followed by the service number.
        val service = dialog(str(R.string.phoneToService) + "400-800-1234")
        service.findViewById<TextView>(R.id.tvCancel).performClick()

        val boxes = boxes(code)
        val bad = wrong(Host.smsCode(phone))
        // Each of the first three digits moves focus on to the next box.
        for (i in 0..2) {
            boxes[i].setText(bad[i].toString())
            assertTrue(boxes[i + 1].isFocused)
        }
        // The fourth digit sends the code with no button press.
        boxes[3].setText(bad[3].toString())
        Host.idleUntil { err(code).isNotEmpty() }
        assertEquals("验证码错误", err(code))
        // A wrong code empties all four boxes and puts focus back on the first, and the screen
        // stays open.
        assertTrue(boxes.all { it.text.isEmpty() } && boxes[0].isFocused)
        assertFalse(code.isFinishing)

        typeCode(code, Host.smsCode(phone))
        // With the right code, the new user goes on to AddAddressActivity.
        next(code, AddAddressActivity::class.java)
        assertTrue(code.isFinishing)
        assertEquals(phone, SP.getAccountSP().getString("account"))
        assertEquals(32, SP.getAccountSP().getString("token").length)
    }

    @Test
    fun forgottenPasswordIsResetBySmsAndThenLogsIn() {
        val phone = "13800010004"
        userWithPassword(phone, "oldpass12")
        val pw = next(openLogin(phone), InputPasswordActivity::class.java)
        pw.v<TextView>(R.id.tvForgetPassword).performClick()
        val code = next(pw, IdentifyingCodeActivity::class.java)
        assertEquals(1, code.intent.getIntExtra("type", -1))
        typeCode(code, wrong(Host.smsCode(phone)))
        Host.idleUntil { err(code).isNotEmpty() }
        assertEquals("验证码错误", err(code))
        assertTrue(boxes(code).all { it.text.isEmpty() })

        typeCode(code, Host.smsCode(phone))
        // The right code opens InputPasswordActivity again, now titled settingLoginPassword, to
        // set the new password.
        val set = next(code, InputPasswordActivity::class.java)
        assertTrue(code.isFinishing)
        assertEquals(str(R.string.settingLoginPassword), set.v<TextView>(R.id.tvTitle).text)
        // "new pass1" is refused with no idling between click and check, so the rule is checked on
        // the device.
        et(set).setText("new pass1")
        set.v<Button>(R.id.btnLogin).performClick()
        assertEquals(str(R.string.pleaseInputRightPassword), err(set))

        et(set).setText("newpass12")
        set.v<Button>(R.id.btnLogin).performClick()
        // Saving leads to a type 0 password screen where the new password signs in.
        val again = next(set, InputPasswordActivity::class.java)
        assertTrue(set.isFinishing)
        assertEquals(0, again.intent.getIntExtra("type", -1))
        logIn(again, "newpass12")
        assertEquals(phone, SP.getAccountSP().getString("account"))
    }

    @Test
    fun passwordIsSetThenChangedFromSafeSettings() {
        val phone = "13800010005"
        signIn(phone)
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.v<View>(R.id.viSafetySetting).performClick()
        val safe = next(settings, SafeSettingActivity::class.java)
        // The label is filled from the server after the screen opens, so the tap waits for
        // noSetting.
        Host.idleUntil { label(safe, R.id.viPassword) == str(R.string.noSetting) }
        safe.v<View>(R.id.viPassword).performClick()
        val set = next(safe, SetPasswordActivity::class.java)
        assertEquals(1, set.intent.getIntExtra("type", -1))
        // The mismatch and the three-character password are both refused at once, without a
        // request.
        setPassword(set, "abcdefgh", "abcdefgx")
        assertEquals(str(R.string.tips_pay_verify_fail), err(set))
        setPassword(set, "abc")
        assertEquals(str(R.string.pleaseInputRightPassword), err(set))
        setPassword(set, "firstpw12")
        Host.idleUntil { set.isFinishing }
        // The label on the still-open safe screen changes to goChangePassword.
        assertEquals(str(R.string.goChangePassword), label(safe, R.id.viPassword))

        safe.v<View>(R.id.viPassword).performClick()
        val change = next(safe, SetPasswordActivity::class.java)
        assertEquals(View.VISIBLE, change.v<View>(R.id.llOriginalPassword).visibility)
        change.v<EditText>(R.id.etPasswordOriginal).setText("wrongpw12")
        setPassword(change, "secondpw1")
        Host.idleUntil { err(change).isNotEmpty() }
        // A wrong original password is refused only after idling, and the screen stays open.
        assertEquals("原密码错误", err(change))
        change.v<EditText>(R.id.etPasswordOriginal).setText("firstpw12")
        setPassword(change, "secondpw1")
        Host.idleUntil { change.isFinishing }

        // Signing in again with the new password shows that the change reached the server.
        SP.clearAllUserInfo()
        logIn(next(openLogin(phone), InputPasswordActivity::class.java), "secondpw1")
    }

    @Test
    fun boundPhoneIsChangedByCodesToTheOldAndTheNewPhone() {
        val old = "13800010006"
        val new = "13800010016"
        signIn(old)
        val mine = Robolectric.buildActivity(MineActivity::class.java).setup().get()
        assertEquals(old, mine.v<TextView>(R.id.tvPhone).text.toString())
        val safe = Robolectric.buildActivity(SafeSettingActivity::class.java).setup().get()
        // Masked to the first three and last four digits: "13800010006" shows as "138****0006".
        assertEquals("138****0006", label(safe, R.id.viPhoneNumber))
        safe.v<View>(R.id.viPhoneNumber).performClick()

        val first = next(safe, TieupPhoneActivity::class.java)
        val phoneField = first.v<EditText>(R.id.etPhoneOriginal)
        assertEquals("138****0006", phoneField.text.toString())
        assertFalse(phoneField.isEnabled)
        val get = first.v<TextView>(R.id.tvGetVerifyCode)
        val getText = get.text.toString()
        get.performClick()
        // The countdown starts at 60s, and the button is disabled while it runs.
        Host.idleUntil { get.text.toString() == "60s" }
        assertFalse(get.isEnabled)
        // Moving the main looper's clock on 61 seconds runs the whole countdown, after which the
        // first text and the enabled state return.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(getText, get.text.toString())
        assertTrue(get.isEnabled)
        first.v<EditText>(R.id.etVerifyCode).setText(Host.smsCode(old))
        first.v<Button>(R.id.btnConfirm).performClick()

        // The old phone's code opens a second TieupPhoneActivity for the new phone, with a
        // confirmTieup button.
        val second = next(first, TieupPhoneActivity::class.java)
        assertTrue(first.isFinishing)
        assertEquals(str(R.string.confirmTieup), second.v<Button>(R.id.btnConfirm).text)
        second.v<EditText>(R.id.etPhoneOriginal).setText(new)
        second.v<TextView>(R.id.tvGetVerifyCode).performClick()
        Host.idleUntil { second.v<TextView>(R.id.tvGetVerifyCode).text.toString() == "60s" }
        second.v<EditText>(R.id.etVerifyCode).setText(Host.smsCode(new))
        second.v<Button>(R.id.btnConfirm).performClick()
        Host.idleUntil { second.isFinishing }
        assertEquals(str(R.string.tieupPhoneSuccess), ShadowToast.getTextOfLatestToast())
        // SP now holds the new number; the safe label changes at once, and MineActivity after
        // idling.
        assertEquals(new, SP.getPhone())
        assertEquals("138****0016", label(safe, R.id.viPhoneNumber))
        Host.idleUntil { mine.v<TextView>(R.id.tvPhone).text.toString() == new }
    }

    @Test
    fun logoutOffersToSetAPasswordFirstThenSignsOut() {
        signIn("13800010007")
        val mine = Robolectric.buildActivity(MineActivity::class.java).setup().get()
        shadowOf(mine).clickMenuItem(R.id.menuSetting)
        val settings = next(mine, SettingActivity::class.java)
        val quit = settings.v<Button>(R.id.btnQuit)
        quit.performClick()
        // A user with no password is first offered to set one; the cancel button of that dialog
        // reads loginOut.
        val offer = dialog(str(R.string.isSetPassword))
        assertEquals(str(R.string.loginOut), offer.findViewById<TextView>(R.id.tvCancel).text)
        offer.findViewById<TextView>(R.id.tvCommit).performClick()
        val set = next(settings, SetPasswordActivity::class.java)
        assertEquals(View.VISIBLE, set.v<View>(R.id.tvPrompt).visibility)
        setPassword(set, "logout123")
        Host.idleUntil { set.isFinishing }

        // With a password set, quit asks the logout question, and cancelling keeps settings open.
        quit.performClick()
        dialog(str(R.string.logout)).findViewById<TextView>(R.id.tvCancel).performClick()
        assertFalse(settings.isFinishing)
        quit.performClick()
        val token = SP.getAccountSP().getString("token")
        val userId = SP.getAccountSP().getString("userId")
        dialog(str(R.string.logout)).findViewById<TextView>(R.id.tvCommit).performClick()
        // Confirming finishes both settings and MineActivity and empties token, userId and phone.
        assertTrue(settings.isFinishing && mine.isFinishing)
        assertEquals("", SP.getAccountSP().getString("token"))
        assertEquals("", SP.getAccountSP().getString("userId"))
        assertEquals("", SP.getPhone())

        // loginOut has answered (its loading dialog is gone): the server no longer takes the old token
        Host.idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        // The old token and userId go back into SP as if logout had kept them.
        SP.getAccountSP().put("token", token)
        SP.getAccountSP().put("userId", userId)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Host.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals("", SP.getAccountSP().getString("token"))
    }

    @Test
    fun splashRefreshesAStoredTokenAndEndsInMainEvenWhenStale() {
        val phone = "13800010008"
        signIn(phone)
        val token = SP.getAccountSP().getString("token")
        // The account is blanked, so the splash is seen filling it in from the server while the
        // token stays as it was.
        SP.getAccountSP().put("account", "")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Host.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals(phone, SP.getAccountSP().getString("account"))
        assertEquals(token, SP.getAccountSP().getString("token"))

        // For a token the server doesn't know, the splash still ends in MainActivity but clears
        // the token and phone.
        SP.getAccountSP().put("token", "stale")
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Host.idleUntil { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
        assertEquals("", SP.getAccountSP().getString("token"))
        assertEquals("", SP.getPhone())
    }
}
