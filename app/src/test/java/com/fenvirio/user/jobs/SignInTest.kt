package com.fenvirio.user.jobs

import com.fenvirio.user.Host
import com.fenvirio.user.sp.SP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = Host.startServer()
    }

    @Test
    fun smsCodeSignsANewPhoneIn() {
        val code = Host.signIn("13800000001")
        assertTrue(SP.getAccountSP().getString("userId").isNotEmpty())
        assertEquals("13800000001", SP.getAccountSP().getString("account"))
        assertTrue(code.isFinishing)
    }
}
