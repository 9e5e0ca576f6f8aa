/*
 * Reacts to install status broadcasts by launching the system confirmation when user action is
 * pending, staying silent on success and toasting the status message otherwise.
 */
package cc.galvevo.quiz.parent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

// Receives PackageInstaller status broadcasts for package installs;
// STATUS_PENDING_USER_ACTION hands over the system confirm prompt to start
class InstallReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    // A missing status extra yields -1, which falls through to the failure toast.
    when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        // A receiver context has no activity task, so NEW_TASK is needed to start the prompt.
        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from startActivity is swallowed, in which case no prompt appears.
        runCatching { ctx.startActivity(confirm) }
      }
      PackageInstaller.STATUS_SUCCESS -> {}
      else -> ctx.toast("安装没有完成：" + (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "未知原因"))
    }
  }
}
