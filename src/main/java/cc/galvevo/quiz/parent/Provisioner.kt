/*
 * Provisioner sets up a child device over an ADB shell. run() probes the device, installs the
 * bundled child APK, grants permissions and app-ops, and enables the accessibility service. It
 * then makes the app device owner or admin, optionally registers it with the family server, passes
 * a Base64 JSON bind blob to the child's content provider, and reads back its status. repair()
 * repeats only the grant, accessibility and admin steps for a child that is already installed.
 * Commands go through sh(), which logs a shortened copy of non-blank output, while status reads
 * call adb.sh directly so their raw text can be parsed.
 */
package cc.galvevo.quiz.parent

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 通过 ADB 在孩子设备上安装、授权并配置孩子端。
 * PIN 只以盐和哈希写入配置。
 */
class Provisioner(
    private val ctx: Context,
    private val adb: Adb,
    private val log: (String) -> Unit,
) {
    /**
     * Input for one run(): the PIN is never written to the device, only its salt and hash, and
     * name is sent only when server registration is attempted.
     */
    data class Options(
        val name: String,
        val grade: Int,
        val intervalMin: Int,
        val pin: String,
        val subjects: List<String>,
        val deviceOwner: Boolean,   // false = 设备管理器模式
        val closeAdb: Boolean,      // true = 完成后关闭无线调试
    )

    /**
     * The caller gets the full raw output; only the logged copy goes through brief, so "Success"
     * checks still see everything.
     */
    private fun sh(cmd: String): String = adb.sh(cmd).also { out ->
        if (out.isNotBlank()) log("  " + brief(out))
    }

    /**
     * 通过 ADB 重新授予孩子端权限、打开无障碍守护。
     * @return 修复后 secureSettings 是否已授予；出错时抛出 RuntimeException。
     */
    fun repair(): Boolean {
        // Any exception, including a malformed status JSON or an interrupted sleep, is rethrown
        // wrapped in RuntimeException.
        try {
            val childPkg = adb.sh("pm path $PKG")
            // pm path prints "package:" lines only for an installed package; without one, false is
            // returned before anything is changed.
            if (!childPkg.contains("package:")) {
                log("✗ 这台设备上没装控屏博士孩子端")
                return false
            }
            // Empty or non-numeric output becomes 0, which fails the sdk >= 28 check below and
            // skips the standby bucket command.
            val sdk = adb.sh("getprop ro.build.version.sdk").trim().toIntOrNull() ?: 0

            log("▶ 授予自动修复权限")
            sh("pm grant $PKG android.permission.WRITE_SECURE_SETTINGS")
            sh("appops set $PKG SYSTEM_ALERT_WINDOW allow")
            sh("appops set $PKG RUN_IN_BACKGROUND allow")
            sh("appops set $PKG RUN_ANY_IN_BACKGROUND allow")
            sh("appops set $PKG GET_USAGE_STATS allow")
            sh("cmd deviceidle whitelist +$PKG")
            if (sdk >= 28) sh("am set-standby-bucket $PKG active")

            log("▶ 打开无障碍守护")
            // settings get prints "null" for an unset key; turning it into "" lets split yield one
            // blank entry, which the filter then drops.
            val cur = adb.sh("settings get secure enabled_accessibility_services").trim()
                .let { if (it == "null") "" else it }
            // Existing entries of this package are dropped before the service is added, so
            // repeated repairs never list it twice. For example, "a/.S:cc.galvevo.quiz.child/.X"
            // becomes "a/.S:cc.galvevo.quiz.child/.GuardA11yService".
            val list = cur.split(":").filter { it.isNotBlank() && !it.startsWith("$PKG/") }.toMutableList()
            list.add(A11Y)
            val merged = list.joinToString(":")
            sh("settings put secure enabled_accessibility_services '$merged'")
            sh("settings put secure accessibility_enabled 1")

            // The admin is activated only when the package does not appear anywhere in the policy
            // dump, so an existing owner or admin is left untouched.
            if (!adb.sh("dumpsys device_policy").contains(PKG)) {
                sh("dpm set-active-admin --user current $ADMIN")
            }

            sh("am start -n $PKG/.MainActivity")
            // The pause gives the launched activity time before the provider is queried; a status
            // that is not yet available falls through to the failure message.
            Thread.sleep(1500)
            val status = adb.sh("content call --uri $AUTH --method status")
            // The greedy group runs from the first brace after "status=" to the last closing brace
            // on that same line.
            val json = Regex("status=(\\{.*\\})").find(status)?.groupValues?.get(1)
            if (json != null) {
                val st = JSONObject(json)
                log("▶ 防护状态：自动修复 ${mark(st, "secureSettings")}  无障碍 ${mark(st, "accessibility")}  " +
                    "悬浮窗 ${mark(st, "overlay")}  设备管理器 ${mark(st, "deviceAdmin")}")
                // Success depends on secureSettings alone; the other flags are only logged.
                if (st.optBoolean("secureSettings")) {
                    log("✓ 完成。以后电视重启，即使系统收回悬浮窗、关掉无障碍，孩子端也会自己重新打开无障碍，照常弹题。")
                    log("  请在电视的开发者选项里关闭「ADB 调试 / 网络调试」，防止别人连接。")
                    return true
                }
            } else log("  $status")
            // Reached both when no status JSON was found and when secureSettings is false.
            log("✗ 自动修复权限没授予成功，请确认电视已允许本机调试后重试")
            return false
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /** @return 部署是否成功 */
    fun run(o: Options): Boolean {
        // ① 探测设备
        log("▶ 读取设备信息")
        // A failed read gives 0, which is outside 1..22, so an unknown version is not rejected at
        // the check below.
        val sdk = adb.sh("getprop ro.build.version.sdk").trim().toIntOrNull() ?: 0
        val model = adb.sh("getprop ro.product.manufacturer").trim() + " " +
                adb.sh("getprop ro.product.model").trim()
        // grep -c prints a count of matching lines; any output other than "0", even error text,
        // marks the device as a TV.
        val isTv = adb.sh("pm list features | grep -c leanback").trim() != "0"
        log("  $model，Android API $sdk${if (isTv) "，电视" else ""}")
        if (sdk in 1..22) { log("✗ Android 6.0 以下不支持"); return false }

        // ② 安装孩子端
        log("▶ 安装控屏博士（被控端）")
        // A missing child.apk asset is rethrown rather than reported through a false return.
        val childApk = try { ctx.assets.open("child.apk").use { it.readBytes() } }
            catch (e: IOException) { throw RuntimeException(e) }
        var install = adb.install(childApk)
        log("  $install")
        // 设备上是旧版（旧签名）时，签名不匹配无法覆盖安装：先卸载旧版再装新版。
        if (install.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE") ||
            install.contains("signatures do not match")) {
            log("▶ 设备上是旧版孩子端（旧签名），先卸载旧版再安装新版")
            val un = sh("pm uninstall $PKG")
            if (!un.contains("Success")) {
                log("✗ 旧版卸载不掉（$un）。请先在家长端打开这台设备 →「允许卸载」，或在孩子设备上手动卸载旧版，再点一次")
                return false
            }
            install = adb.install(childApk)
            log("  $install")
        }
        // Empty output gets its own message, distinct from an install that reported a failure.
        if (!install.contains("Success")) {
            log(
                if (install.trim().isEmpty())
                    "✗ 设备没有返回安装结果，请确认设备屏幕亮着、无线调试还开着，再点一次"
                else
                    "✗ 安装失败。小米设备请在开发者选项打开“USB 安装”和“USB 调试（安全设置）”后重试",
            )
            return false
        }

        // ③ 授权 + 防护
        log("▶ 授予权限")
        sh("pm grant $PKG android.permission.WRITE_SECURE_SETTINGS")
        sh("appops set $PKG SYSTEM_ALERT_WINDOW allow")
        // POST_NOTIFICATIONS is only a runtime permission from API 33 on.
        if (sdk >= 33) sh("pm grant $PKG android.permission.POST_NOTIFICATIONS")
        // 放开后台运行限制，免得系统在后台把孩子端杀掉。
        sh("appops set $PKG RUN_IN_BACKGROUND allow")
        sh("appops set $PKG RUN_ANY_IN_BACKGROUND allow")
        sh("appops set $PKG GET_USAGE_STATS allow")
        sh("cmd deviceidle whitelist +$PKG")
        if (sdk >= 28) sh("am set-standby-bucket $PKG active")

        log("▶ 打开无障碍守护")
        val cur = adb.sh("settings get secure enabled_accessibility_services").trim()
            .let { if (it == "null") "" else it }
        val list = cur.split(":").filter { it.isNotBlank() && !it.startsWith("$PKG/") }.toMutableList()
        list.add(A11Y)
        // Single quotes keep the colon-joined list as one argument in the remote shell.
        sh("settings put secure enabled_accessibility_services '${list.joinToString(":")}'")
        sh("settings put secure accessibility_enabled 1")

        // ④ 防卸载：先试设备所有者，不成再用设备管理器
        log("▶ 防卸载")
        // imposed is true only when dpm confirms device owner; it is false when deviceOwner was
        // not requested.
        val imposed = if (o.deviceOwner) {
            val r = adb.sh("dpm set-device-owner $ADMIN")
            log("  ${brief(r)}")
            val ok = r.contains("Success: Device owner", ignoreCase = true)
            if (!ok) {
                // 设不上时明确告知，并退回设备管理器模式。
                log("  设备所有者设置失败（常见原因：设备上登录了账号，或已有其他管理应用）。")
                log("  退回“设备管理器”模式；想要最高防护，需在设备上删除所有账号后重新配置。")
            }
            ok
        } else false
        // At most 6 attempts, with a 1.5 s sleep after each one that keeps looping, so up to 9 s
        // in total. The loop stops at the first output that is not "being removed", whether it
        // reports success or another error. An interrupt also ends the retries.
        if (!imposed) {
            // 旧的管理器还在移除中（being removed）时，稍等重试
            for (i in 0 until 6) {
                val r = adb.sh("dpm set-active-admin --user current $ADMIN")
                if (r.contains("Success") || !r.contains("being removed")) {
                    if (r.isNotBlank()) log("  ${brief(r)}")
                    break
                }
                try { Thread.sleep(1500) } catch (_: InterruptedException) { break }
            }
        }

        // ⑤ 登记到服务器（离线模式只能用家长密码管理）
        log("▶ 登记到家长账号")
        // Pin.make yields the salt and hash that go into config in place of the PIN.
        val (salt, hash) = Pin.make(o.pin)
        val config = try {
            JSONObject()
                .put("grade", o.grade).put("intervalMin", o.intervalMin)
                .put("subjects", JSONArray(o.subjects)).put("questionsPerRound", 1).put("maxQueue", 5)
                .put("enabled", true).put("pinSalt", salt).put("pinHash", hash)
        } catch (e: JSONException) { throw RuntimeException(e) }

        // bind always carries server and config; deviceId, deviceToken and configVersion are added
        // only after registration succeeds.
        val bind = try { JSONObject().put("server", Store.server).put("config", config) }
            catch (e: JSONException) { throw RuntimeException(e) }
        if (Store.hasFamily && !Store.offline) {
            try {
                val r = Api.req("POST", "/api/family/devices",
                    JSONObject().put("name", o.name).put("model", model).put("config", config))
                bind.put("deviceId", r.getString("id"))
                    .put("deviceToken", r.getString("token"))
                    .put("configVersion", r.optLong("configVersion", 1))
                log("  已登记，设备编号 ${r.getString("id")}")
            } catch (e: Throwable) {
                log("  服务器暂时连不上（${e.message}），先离线使用，之后可重新配置绑定")
            }
        } else {
            log("  离线模式：不登记到服务器，只能在设备上用家长密码管理")
        }

        // ⑥ 写入配置并启动
        log("▶ 写入配置并启动")
        // NO_WRAP keeps the Base64 on one line, and its alphabet has no quote character, so the
        // blob survives inside the single-quoted shell argument.
        val blob = Base64.encodeToString(bind.toString().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        sh("content call --uri $AUTH --method bind --arg '$blob'")
        sh("am start -n $PKG/.MainActivity")
        try { Thread.sleep(1500) } catch (_: InterruptedException) {}

        // This is read after bind and launch; unlike repair(), it logs all six flags and does not
        // affect the return value.
        val status = adb.sh("content call --uri $AUTH --method status")
        log("▶ 防护状态")
        val m = Pattern.compile("status=(\\{.*\\})").matcher(status)
        if (m.find()) {
            try {
                val st = JSONObject(m.group(1)!!)
                log("  设备所有者 ${mark(st, "deviceOwner")}  设备管理器 ${mark(st, "deviceAdmin")}  无障碍 ${mark(st, "accessibility")}")
                log("  悬浮窗 ${mark(st, "overlay")}  自动修复 ${mark(st, "secureSettings")}  电池白名单 ${mark(st, "batteryExempt")}")
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        } else log("  $status")

        if (o.closeAdb) {
            // Wireless debugging is switched off through adb_wifi_enabled only on API 30+ non-TV
            // devices, and any error is ignored; other devices get a manual hint.
            if (sdk >= 30 && !isTv) {
                log("▶ 关闭无线调试（防止别人连接）")
                try { adb.sh("settings put global adb_wifi_enabled 0") } catch (_: Throwable) {}
            } else {
                log("▶ 提示：请在设备的开发者选项里手动关闭“ADB 调试/网络调试”")
            }
        }

        log("✓ 完成。孩子每看 ${o.intervalMin} 分钟会弹出${gradeLabel(o.grade)}的题目。")
        return true
    }

    companion object {
        /**
         * AUTH, ADMIN and A11Y are all built from PKG, so changing it moves the provider
         * authority, admin receiver and accessibility component together.
         */
        const val PKG = "cc.galvevo.quiz.child"
        const val AUTH = "content://$PKG.provision"
        const val ADMIN = "$PKG/.AdminReceiver"
        const val A11Y = "$PKG/.GuardA11yService"

        /**
         * A missing key reads as false and shows ✗.
         */
        private fun mark(o: JSONObject, k: String) = if (o.optBoolean(k)) "✓" else "✗"

        /** 去掉 dpm/pm 输出里的空行和堆栈行，其余并成一行并限长。 */
        internal fun brief(s: String): String {
            // Example: "Error\n  at a.b()\n ... 2 more\nDone" becomes "Error / Done". Appending
            // stops once the text passes 160 characters, but a single long line can exceed 200,
            // hence the hard cut with "…".
            val sb = StringBuilder()
            for (line in s.split("\n")) {
                val t = line.trim()
                if (t.isEmpty() || t.startsWith("at ") || t.startsWith("... ")) continue
                if (sb.isNotEmpty()) sb.append(" / ")
                sb.append(t)
                if (sb.length > 160) break
            }
            val r = sb.toString()
            return if (r.length > 200) r.substring(0, 200) + "…" else r
        }
    }
}
