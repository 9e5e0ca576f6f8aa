/*
 * Works out which protection permissions a child device still lacks from its reported status JSON
 * and explains each one to the parent in a dialog. missing filters the fixed PERMS list against
 * the status flags. checkAll walks the device array and uses a signature and a timestamp kept in
 * Store to decide whether to call show. Dialogs are chained through their dismiss callback, so
 * only one is open at a time.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 检查孩子设备还有哪些权限没打开，向家长说明每项不开的后果和开启方法。
 */
object PermAlert {

    /**
     * key is the name of a boolean flag in the device's status object; name, harm and how are used
     * only as dialog text.
     */
    class Perm(val key: String, val name: String, val harm: String, val how: String)

    val PERMS = listOf(
        Perm(
            "accessibility",
            "无障碍（控屏博士·守护）",
            "孩子按返回键、上滑回桌面就能把答题界面划走，等于没管住。",
            "孩子设备：系统设置 → 无障碍（有的在「更多设置 / 辅助功能」里）→ 已下载的服务 / 已安装的服务 → 控屏博士·守护 → 打开"
        ),
        Perm(
            "overlay",
            "悬浮窗（显示在其他应用上层）",
            "到点了答题界面弹不出来，孩子可以一直看下去。（已开无障碍的设备可以不开这项）",
            "孩子设备：系统设置 → 应用 → 特殊应用权限 → 显示在其他应用上层 / 悬浮窗 → 控屏博士 → 允许"
        ),
        Perm(
            "batteryExempt",
            "电池白名单（不被省电清理）",
            "系统省电时会把控屏博士关掉，之后就不再弹题了。",
            "孩子设备：系统设置 → 电池 → 应用耗电管理 / 后台耗电 → 控屏博士 → 允许后台运行（不优化）"
        ),
        Perm(
            "deviceAdmin",
            "设备管理器（防卸载）",
            "孩子能直接把控屏博士卸载掉。",
            "孩子设备：系统设置 → 安全 → 设备管理器 / 设备管理应用 → 控屏博士 → 激活"
        ),
    )

    /** 按设备上报的 status 算出缺失的权限；没有上报权限状态时返回空列表 */
    fun missing(d: JSONObject): List<Perm> {
        /**
         * A device with no status, or whose status lacks the accessibility field, counts as not
         * yet reported, so nothing is flagged for it.
         */
        val st = d.optJSONObject("status") ?: return emptyList()
        if (!st.has("accessibility")) return emptyList()
        /**
         * The result keeps PERMS order, so the same set always joins to the same signature in
         * checkAll; e.g. status {accessibility:true, overlay:false} gives batteryExempt and
         * deviceAdmin, with overlay excused.
         */
        return PERMS.filter { p ->
            when (p.key) {
                // 开了无障碍，悬浮窗就不需要单开
                "overlay" -> !st.optBoolean("overlay") && !st.optBoolean("accessibility")
                // 是 Device Owner 等同开了设备管理器
                "deviceAdmin" -> !st.optBoolean("deviceAdmin") && !st.optBoolean("deviceOwner")
                else -> !st.optBoolean(p.key)
            }
        }
    }

    /** 逐台设备检查；缺失项有变化或距上次提醒满一天时才弹窗，上一个关掉后再看下一台 */
    fun checkAll(a: Activity, devices: JSONArray) {
        // This is recursion rather than a loop so the next device is only checked after the
        // current dialog is dismissed.
        fun next(list: List<JSONObject>, a: Activity, i: Int) {
            if (i >= list.size || a.isFinishing) return
            val d = list[i]
            val miss = missing(d)
            val did = "perm_" + d.optString("id")
            // A change in the missing set changes the joined string and so, almost always, this
            // value, which triggers an immediate re-alert.
            val sig = miss.joinToString(",") { it.key }.hashCode().toLong()
            val now = System.currentTimeMillis()
            // An alert is due only when something is missing and either the set changed or
            // 86,400,000 ms (24 h) have passed since the last alert.
            val due = miss.isNotEmpty() &&
                    (Store.stamp("${did}_sig") != sig || now - Store.stamp(did) >= 86_400_000)
            if (due) {
                // Stamps are saved before showing, so even a dismissed dialog counts as delivered.
                Store.setStamp(did, now)
                Store.setStamp("${did}_sig", sig)
                show(a, d, miss) { next(list, a, i + 1) }
            } else next(list, a, i + 1)
        }

        // A non-object entry throws here and ends the whole check before any dialog is shown.
        val list = (0 until devices.length()).map {
            try {
                devices.getJSONObject(it)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }
        next(list, a, 0)
    }

    fun show(a: Activity, d: JSONObject, miss: List<Perm> = missing(d), onClose: () -> Unit = {}) {
        // onClose still runs when nothing is shown, so the chain from checkAll continues.
        if (miss.isEmpty() || a.isFinishing) { onClose(); return }
        val name = d.optString("name").ifEmpty { "孩子的设备" }
        val sb = StringBuilder("「$name」还有 ${miss.size} 项权限没打开，防护不完整：\n")
        miss.forEachIndexed { idx, p ->
            sb.append("\n${idx + 1}. ${p.name}\n")
            sb.append("   不开的后果：${p.harm}\n")
            sb.append("   怎么打开：${p.how}\n")
        }
        sb.append("\n最简单的办法：在孩子设备上打开「控屏博士」→ 点「家长设置」→ 输家长密码 → 「权限」里没打勾的项点「去开启」，系统页面里把控屏博士打开再返回。打开后约 1 分钟，这里会自动更新。")
        AlertDialog.Builder(a)
            .setTitle("⚠ 孩子设备权限没开全")
            .setMessage(sb.toString())
            .setPositiveButton("知道了，去孩子设备上开") { _: DialogInterface, _: Int -> }
            .setOnDismissListener { onClose() }
            .show()
    }
}
