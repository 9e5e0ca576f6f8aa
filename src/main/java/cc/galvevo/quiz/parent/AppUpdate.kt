/*
 * Checks the server for a newer build of this parent app, offers it in a dialog, downloads the APK
 * and hands it to the system PackageInstaller. Control runs from check to the dialog, then to
 * download on its own thread, then to fetch for each source, then to install. install commits a
 * session whose result goes to InstallReceiver. shownFor and lastCheck live only in this
 * singleton's memory, so both reset when the process restarts.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * 家长端自更新：
 * GET /api/app/version 读 parent 段，比 versionCode → 弹框给版本号+大小；
 * 点「立即更新」→ 下载 APK 到缓存 → PackageInstaller 写入系统安装页。
 * 有 url 优先下载，失败回落 path。
 */
object AppUpdate {

    private var shownFor = 0L     // 已弹过的版本号，避免同一版本反复弹
    private var lastCheck = 0L    // 上次自动检查时间（防抖，6 小时一次）

    /** manual=true 为手动检查（失败和已是最新都会提示）；否则静默检查 */
    fun check(activity: Activity, manual: Boolean = false) {
        val now = System.currentTimeMillis()
        // 非手动检查 6 小时最多一次
        if (!manual && now - lastCheck < 6 * 3600_000L) return
        // The timestamp is set before the request finishes, so a failed automatic check still
        // waits the full interval; a manual check also restarts the timer.
        lastCheck = now
        activity.bg({ Api.req("GET", "/api/app/version") }, { e ->
            if (manual) activity.toast("检查更新失败：" + e.message)    // 自动检查静默忽略失败
        }) { resp ->
            val p = resp.optJSONObject("parent")
            val code = p?.optLong("versionCode") ?: 0L
            // url comes before path so it is tried first; the blank filter drops missing or empty
            // keys, leaving zero to two entries.
            val paths = listOfNotNull(p?.optString("url"), p?.optString("path"))
                .filter { it.isNotBlank() }
            // Only a strictly greater code offers an update: a server code of 12 against a local
            // 12 counts as up to date.
            if (p == null || code <= BuildConfig.VERSION_CODE || paths.isEmpty()) {
                if (manual) activity.toast("已是最新版本 v${BuildConfig.VERSION_NAME}")
            } else if (!manual && shownFor == code) {
                // 同一版本弹过就不反复纠缠；手动检查不受此限
            } else {
                // Recorded before the user answers, so pressing 稍后 still stops automatic prompts
                // for this code in this process.
                shownFor = code
                val size = p.optLong("size")
                AlertDialog.Builder(activity)
                    .setTitle("发现新版本 v" + p.optString("versionName"))
                    .setMessage("当前 v${BuildConfig.VERSION_NAME}，新版约 ${"%.1f".format(size / 1048576.0)} MB。\n下载完会弹出系统安装确认，点「安装」即可。")
                    .setPositiveButton("立即更新") { _, _ -> download(activity, paths, size) }
                    .setNegativeButton("稍后", null)
                    .show()
            }
        }
    }

    private fun download(activity: Activity, paths: List<String>, size: Long) {
        // Converts 20dp to pixels for the padding.
        val dp = (20 * activity.resources.displayMetrics.density).toInt()
        val pct = TextView(activity).apply {
            text = "正在下载 0%"; textSize = 16f
            setTextColor(Theme.TEXT); setPadding(dp, dp, dp, 0)
        }
        val dlg = AlertDialog.Builder(activity)
            .setTitle("下载新版本").setView(pct).setCancelable(false).show()
        thread(name = "app-update") {
            // check only calls this with a non-empty list, so paths[0] exists; a retry overwrites
            // the same cache file.
            var result = runCatching { fetch(activity, paths[0], size, pct) }
            if (result.isFailure && paths.size > 1)
                result = runCatching { fetch(activity, paths[1], size, pct) }   // 首个来源失败回落第二个
            activity.runOnUiThread {
                // Success shows nothing here, because the install outcome arrives later through
                // InstallReceiver.
                runCatching { dlg.dismiss() }
                result.exceptionOrNull()?.let { activity.toast("更新失败：" + it.message) }
            }
        }
    }

    private fun fetch(activity: Activity, path: String, size: Long, pct: TextView) {
        val apk = File(activity.cacheDir, "update.apk")
        val absolute = path.startsWith("https://")
        (URL(if (absolute) path else Store.server + path).openConnection() as HttpURLConnection).run {
            connectTimeout = 15000; readTimeout = 60000
            try {
                if (responseCode != 200) error("服务器返回 $responseCode")
                // Falls back to the size from the version response when the server sends no
                // length.
                val total = contentLengthLong.let { if (it > 0) it else size }
                var read = 0L; var last = -1
                inputStream.use { inp ->
                    apk.outputStream().use { out ->
                        val buf = ByteArray(65536); var n: Int
                        while (inp.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); read += n
                            // With 3,000,000 of 6,000,000 bytes read this gives 50; a UI post
                            // happens only when the whole percent changes.
                            val pctv = if (total > 0) (read * 100 / total).toInt() else 0
                            if (pctv != last) { last = pctv; activity.runOnUiThread { pct.text = "正在下载 $pctv%" } }
                        }
                    }
                }
            } finally { disconnect() }
        }
        // Files under 100,000 bytes are rejected before any install attempt.
        if (apk.length() < 100_000) error("下载的文件不完整")
        // Runs on the download thread, not the UI thread.
        install(activity, apk)
    }

    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        installer.openSession(installer.createSession(params)).use { session ->
            session.openWrite("apk", 0, apk.length()).use { out ->
                apk.inputStream().use { input -> input.copyTo(out) }
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(out)
            }
            val pi = PendingIntent.getBroadcast(
                context, 9,
                Intent(context, InstallReceiver::class.java).setPackage(context.packageName),
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Request code 9 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time; the
            // install result is delivered asynchronously.
            session.commit(pi.intentSender)
        }
    }
}
