/*
 * Adds app-level behaviour on top of XyBaseActivity: a transparent loading dialog, showing and
 * hiding the soft keyboard for an EditText, and removing the app bar shadow. The companion object
 * works on the activity list from getActivities(). It finishes each entry on its own UI thread,
 * and exitApplication() does this before killing the process. Other companion helpers forward to
 * XyBaseActivity or find the tracked activity whose class matches the top of the running task.
 */
package com.fenvirio.user.extend

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AlertDialog
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.fenvirio.user.App
import com.fenvirio.user.R
import com.drarerex.xylibrary.base.XyBaseActivity

/**
 * @说明:activity的扩展
 */

abstract class BaseActivity : XyBaseActivity(){

    /**
     * Uses the transparent dialog theme and the dialog_loading layout. Touches outside the dialog
     * do not close it, but setCancelable is left unchanged, so the back key can still cancel it.
     */
    override fun setLoadingDialog(): AlertDialog {
        val builder = AlertDialog.Builder(getThis(), R.style.AppThemeDialog_Transparent)
        builder.setView(R.layout.dialog_loading)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }


    override fun getThis(): BaseActivity {
        return this@BaseActivity
    }

    /**
     *获取app
     */
    fun getApp(): App {
        // The cast assumes the application class is App; any other class throws
        // ClassCastException.
        return getThis().getApplication() as App
    }

    /**
     * EditText输入法弹出框设置
     * @param editText
     * @param visible 是否显示
     */
    fun setInputMethodVisible(editText: EditText?, visible: Boolean?) {
        if(editText!=null){
            var imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // visible!! throws NullPointerException when visible is null, even though the
            // parameter type allows null.
            if (visible!!) {
                editText.isFocusable = true
                editText.isFocusableInTouchMode = true
                editText.requestFocus()
                imm.showSoftInput(editText, 0)
            } else {
                editText.clearFocus()
                imm.hideSoftInputFromWindow(editText.windowToken,0)
            }
        }
    }

    override fun onBackPressed() {

        super.onBackPressed()
    }


    /**
     * 去除appbar的阴影
     */
    fun hideAppBarShadow(appbar: AppBarLayout?){
        // outlineProvider exists only from Lollipop (API 21); setting it to null removes the
        // elevation shadow.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            appbar?.outlineProvider = null
        }
    }


    companion object {

        fun finishAllActivity(){
            for(activity in getActivities()){
                if(activity!=null){
                    // finish runs through the activity's own runOnUiThread, so this helper can be
                    // called from any thread.
                    activity.runOnUiThread(Runnable {activity.finish()})
                }else{
                    getActivities().remove(activity)
                }
            }
        }

        fun exitApplication(){
            finishAllActivity()
            Process.killProcess(Process.myPid())
        }

        fun dismissLoadingDialog(){
            XyBaseActivity.dismissLoadingDialog()
        }

        fun isForeground(activity: Activity): Boolean {
            return XyBaseActivity.isForeground(activity)
        }

        fun getForegroundActivity(): BaseActivity {
            return XyBaseActivity.getForegroundActivity() as BaseActivity
        }

        /**
         * 获取任务栈顶对应的activity
         */
        fun getTopForegroundActivity(context: Context): Activity? {
            val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only the top task is requested. Its topActivity class name is matched against the
            // tracked activities, and the first match is returned. The result is null when no task
            // is listed or no activity matches.
            val runningTaskList = actManager.getRunningTasks(1)
            if (runningTaskList != null && runningTaskList.size > 0) {
                val cpn = runningTaskList[0].topActivity
                var activitys = getActivities().filter {
                    it.javaClass.name == cpn.className
                }
                activitys.forEach {
                    return it
                }
            }
            return null
        }
    }

}
