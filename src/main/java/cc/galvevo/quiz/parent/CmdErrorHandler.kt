/*
 * Handles a failed command send: a message mentioning 订阅 opens a dialog that leads to
 * SubscriptionActivity, and any other message becomes a toast.
 */
package cc.galvevo.quiz.parent

import android.app.AlertDialog
import android.content.Intent

/** 命令发送失败统一处理：「订阅」相关 → 引导去订阅页；其余 → Toast */
class CmdErrorHandler(private val activity: DeviceActivity) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        // A null message falls back to a default text.
        val msg = t.message ?: "发送失败"
        if (msg.contains("订阅")) {
            AlertDialog.Builder(activity).setTitle("免费体验已用完").setMessage(msg)
                .setPositiveButton("去开通") { _, _ ->
                    activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
                }
                .setNegativeButton("取消", null).show()
        } else activity.toast(msg)
    }
}
