/*
 * Keeps parent-app settings and login state in the private "parent" SharedPreferences through one
 * process-wide object. init must run first because it binds sp and computes deviceFp. Most
 * accessors read sp directly and throw if called earlier. Only the account accessors go through
 * spOrNull, and they return empty strings or do nothing instead. Writes use apply, so they are
 * queued asynchronously rather than committed before the setter returns.
 */
package cc.galvevo.quiz.parent

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID

internal object Store {
    private lateinit var sp: SharedPreferences

    /** 本机稳定设备指纹：sha256(ANDROID_ID|pkg)。
     *  取不到有效 ANDROID_ID 返回 ""。
     */
    @JvmField
    var deviceFp: String = ""

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("parent", Context.MODE_PRIVATE)
        // deviceFp is assigned only here, so it stays empty until init runs.
        deviceFp = computeDeviceFp(ctx)
    }

    private fun computeDeviceFp(ctx: Context): String {
        return try {
            val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            // A missing id, an id shorter than 8 characters, or one specific literal id all give
            // an empty fingerprint. Any exception thrown while hashing gives an empty fingerprint
            // too.
            if (androidId == null || androidId.length < 8 || "9774d56d682e549c" == androidId) return ""
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = md.digest((androidId + "|" + ctx.packageName).toByteArray(StandardCharsets.UTF_8))
            val sb = StringBuilder()
            // Each byte is written as two lowercase hex digits, so the 32-byte digest becomes a
            // 64-character string.
            for (b in bytes) sb.append(String.format("%02x", b))
            sb.toString()
        } catch (t: Throwable) {
            ""
        }
    }

    /** 服务器地址：优先用本地值，否则用默认实例。 */
    var server: String
        get() = sp.getString("server", null) ?: "https://api.parent-app.example"
        set(v) {
            // The value is trimmed and every trailing slash is removed, so a value ending in "//"
            // loses both slashes.
            sp.edit().putString("server", v.trim().trimEnd('/')).apply()
        }

    /** 家庭令牌；写入时一并清除邀请码。 */
    var familyToken: String
        get() = sp.getString("familyToken", "") ?: ""
        set(v) {
            // refCode is removed in the same edit, even when the new token is empty.
            sp.edit().putString("familyToken", v.trim()).remove("refCode").apply()
        }

    /** 是否开启离线模式。 */
    var offline: Boolean
        get() = sp.getBoolean("offline", false)
        set(v) { sp.edit().putBoolean("offline", v).apply() }

    /** 家庭邀请码；尚未获取到时为空。 */
    var refCode: String
        get() = sp.getString("refCode", "") ?: ""
        set(v) { sp.edit().putString("refCode", v).apply() }

    val hasFamily: Boolean get() = familyToken.isNotEmpty()

    /** 按键存取的时间戳（毫秒）。 */
    fun stamp(k: String): Long = sp.getLong("ts_$k", 0L)
    /**
     * The default argument stamps the current time, and stamp returns 0 for a key that was never
     * set.
     */
    fun setStamp(k: String, v: Long = System.currentTimeMillis()) = sp.edit().putLong("ts_$k", v).apply()

    /** 当前是否已解锁放行。 */
    var screenUnlocked: Boolean
        get() = sp.getBoolean("screen_unlocked", false)
        set(v) { sp.edit().putBoolean("screen_unlocked", v).apply() }

    /** 已保存的学科配置。 */
    var subjectsJson: String
        get() = sp.getString("subjects", "") ?: ""
        set(v) { sp.edit().putString("subjects", v).apply() }

    /** 本机稳定客户端 ID（16 位十六进制，首次自动生成）；clearAccount 不清除它。
     */
    val clientId: String
        get() {
            // The first read generates 16 hex characters from a random UUID with its dashes
            // removed and stores them. Later reads return the stored value.
            var id = sp.getString("clientId", null)
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").take(16)
                sp.edit().putString("clientId", id).apply()
            }
            return id
        }

    /** 账号令牌。
     *  读取用 spOrNull 守卫：sp 未初始化时返回空串，视为"未登录"。
     */
    val accountToken: String get() = spOrNull()?.getString("accountToken", "") ?: ""

    /** 已登录账号手机号。未登录为空。 */
    val accountPhone: String get() = spOrNull()?.getString("accountPhone", "") ?: ""

    /** 已登录账号昵称。未登录为空。 */
    val accountNickname: String get() = spOrNull()?.getString("accountNickname", "") ?: ""

    /** 是否已登录账号（accountToken 非空即视为已登录）。 */
    val hasAccount: Boolean get() = accountToken.isNotEmpty()

    /** 保存账号信息（token、手机号、昵称）。 */
    fun saveAccount(token: String?, phone: String?, nickname: String?) {
        // Passing null for a value removes that key, as documented for SharedPreferences.Editor.
        // Before init, this call silently does nothing.
        spOrNull()?.edit()
            ?.putString("accountToken", token)
            ?.putString("accountPhone", phone)
            ?.putString("accountNickname", nickname)
            ?.apply()
    }

    /** 清除账号登录态。 */
    fun clearAccount() {
        spOrNull()?.edit()
            ?.remove("accountToken")
            ?.remove("accountPhone")
            ?.remove("accountNickname")
            ?.apply()
    }

    /** 安全取 SharedPreferences：仅当 init() 已初始化 sp（即 lateinit 已赋值）时返回。
     *  避免在 init 之前访问导致 UninitializedPropertyAccessException。 */
    private fun spOrNull(): SharedPreferences? =
        if (this::sp.isInitialized) sp else null
}
