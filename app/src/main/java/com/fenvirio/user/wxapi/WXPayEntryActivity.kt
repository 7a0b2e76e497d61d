/*
 * Receives the WeChat pay callback. initOnCreate and onNewIntent pass each incoming Intent to the
 * SDK's handleIntent, which calls onResp with the response. onResp forwards the errCode as an
 * event and closes the page.
 */
package com.fenvirio.user.wxapi

import android.content.Intent
import android.os.Bundle
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.BaseUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付结果页：WeChat opens it with the pay response. The errCode (0 = paid) is posted as
 * "weChatRefresh" when BaseUtils.isPagePay is 1 (MainActivity) or "weChatRepeatRefresh" when it
 * is 2 (OrderRepeatPayActivity), then the page closes.
 */
class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun setActivityLayout(): Int = R.layout.layout_blank

    override fun initOnCreate(savedInstanceState: Bundle?) {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        // If the SDK does not handle the Intent, the blank page closes at once instead of staying
        // on screen.
        if (!api!!.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest Intent before the SDK reads it.
        setIntent(intent)
        if (!api!!.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // A response of any other type sends no event but still closes the page.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Any isPagePay value other than 2, not only 1, sends weChatRefresh.
            postEvent(if (BaseUtils.isPagePay == 2) "weChatRepeatRefresh" else "weChatRefresh", resp.errCode)
        }
        finish()
    }
}
