/*
 * Runs an Alipay payment for an order string on a background thread and reports the outcome
 * through the ApiInterface callbacks. payMent starts a thread that calls PayTask.payV2, wraps the
 * returned map in a Message tagged SDK_PAY_FLAG and sends it to mHandler. The no-argument Handler
 * binds to the Looper of the thread that builds this object, so the object must be created on a
 * thread with a Looper, usually the main thread. The handler turns the result status into success,
 * cancel or failure. An SDK_AUTH_FLAG message only shows a toast with the auth code.
 */
package com.fenvirio.user.ui.views.payment.alipay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.fenvirio.user.ConstSize
import com.fenvirio.user.utils.To

class AlipayUtil(private val orderInfo: String, private val context: Context, private val apiInterface: ApiInterface) {

    interface ApiInterface {
        fun success()
        fun faild()
        fun cancel()

    }

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                ConstSize.SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    // 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                    payResult.result
                    // 返回的状态吗
                    val resultStatus = payResult.resultStatus

                    // Only the exact success and cancel codes get their own callbacks. Any other
                    // status value goes to faild.
                    when (resultStatus) {
                        ConstSize.apiCodeSuccess -> {
                            apiInterface.success()
                        }
                        ConstSize.apiCodeCancel -> {
                            apiInterface.cancel()
                        }
                        else -> {
                            apiInterface.faild()
                        }
                    }

                }
                ConstSize.SDK_AUTH_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val authResult = AuthResult(msg.obj as Map<String, String>, true)
                    val resultStatus = authResult.resultStatus

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, ConstSize.apiCodeSuccess) && TextUtils.equals(authResult.resultCode, "200")) {
                        To.show("授权成功\n" + String.format("authCode:%s", authResult.authCode))
                    } else {
                        // 其他状态值则为授权失败
                        To.show("授权失败" + String.format("authCode:%s", authResult.authCode))

                    }
                }
                else -> {
                }
            }
        }
    }


    fun payMent() {

        val payRunnable = Runnable {
            // The context must be an Activity, or this cast throws on the worker thread and no
            // callback is ever made.
            val alipay = PayTask(context as Activity)
            // payV2 blocks until the payment flow ends, which is why it runs off the main thread.
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = ConstSize.SDK_PAY_FLAG
            msg.obj = result
            // The message is handled on the handler's thread, so the ApiInterface callbacks run
            // there and not on this worker thread.
            mHandler.sendMessage(msg)
        }

        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }


}
