/*
 * Connects to a device over ADB through libadb-android, runs shell commands and installs APK
 * bytes, with one shared manager per process. A persisted RSA key and self-signed certificate in
 * the app's files directory authenticate the connection; they are created on first construction
 * and reused afterwards. Callers call connectTo first. sh and install then get a stream from open,
 * which retries once after reconnecting to the remembered address, and collect the reply with
 * readAll, which polls until a completion check passes, the stream closes or a deadline throws.
 * reset drops the shared instance so the next get builds a new one.
 */
package cc.galvevo.quiz.parent

import android.content.Context
import android.os.Build
import android.os.SystemClock
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.Field
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

// shell 输出末尾的结束标记：命令执行完后打印它，读回见到即表示命令已收尾。
private const val EOF = "__KPBS_DONE__"
// 安装包上传以及等待安装结果的时限。
private const val INSTALL_TIMEOUT_MS = 300_000L
// 单次打开流的等待时限。
private const val OPEN_TIMEOUT_MS = 15_000L

/**
 * 家长端内置的 ADB 实现：用 libadb-android 连接设备并执行命令。
 */
class Adb private constructor(ctx: Context) : AbsAdbConnectionManager() {

    private val key: PrivateKey
    private val cert: Certificate

    // 通过反射读取 AdbStream 私有的 mPendingClose 标志，读取时据此判断流是否即将关闭。
    private val pendingClose: Field? = runCatching {
        // If the field does not exist, this evaluates to null and readAll skips the pending-close
        // check.
        AdbStream::class.java.getDeclaredField("mPendingClose")
            .also { it.isAccessible = true }
    }.getOrNull()

    // 最近一次连接的 (host, port)，打开流失败时用它重连一次。
    @Volatile private var lastHost: String? = null
    /**
     * open reads this only when lastHost is non-null, so the initial 0 is not used for a reconnect
     * unless a host has been stored.
     */
    @Volatile private var lastPort: Int = 0

    init {
        setApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        setTimeout(60, TimeUnit.SECONDS)
        setThrowOnUnauthorised(false)

        val pk8 = File(ctx.filesDir, "adbkey.pk8")
        val crt = File(ctx.filesDir, "adbkey.crt")
        // If either file is missing, both are regenerated and overwritten, so the key and
        // certificate on disk always stay a matching pair.
        if (!pk8.exists() || !crt.exists()) {
            val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val subject = X500Name("CN=XuedianParent")
            val now = System.currentTimeMillis()
            val cer = JcaX509v3CertificateBuilder(
                subject,
                BigInteger.valueOf(now),
                Date(now - 86_400_000L),
                Date(now + 10L * 365 * 86_400_000L),
                subject,
                kp.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private))
            key = kp.private
            cert = JcaX509CertificateConverter().getCertificate(cer)
            // The PKCS#8 encoding written here is the format that PKCS8EncodedKeySpec parses back
            // in the else branch.
            pk8.writeBytes(key.encoded)
            crt.writeBytes(cert.encoded)
        } else {
            key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pk8.readBytes()))
            cert = FileInputStream(crt).use {
                CertificateFactory.getInstance("X.509").generateCertificate(it)
            }
        }
    }

    override fun getPrivateKey(): PrivateKey = key
    override fun getCertificate(): Certificate = cert
    override fun getDeviceName(): String = "xuedian-parent"

    fun connectTo(host: String, port: Int): Boolean {
        lastHost = host
        lastPort = port
        // The address is stored before connecting, so open can retry this target even if this
        // connect fails.
        return connect(host, port)
    }

    /** 在后台线程里打开流，每次最多等 15 秒；超时则关闭连接并重连后再试一次，仍失败就抛出。 */
    private fun open(dest: String): AdbStream {
        var lastErr: Throwable? = null
        // Each attempt uses a fresh thread. When the join returns, holder[0] is an AdbStream, a
        // Throwable, or null if openStream is still blocked after 15 s. In the worst case the call
        // takes about two times (15 + 2) s, plus reconnect time.
        repeat(2) { attempt ->
            val holder = arrayOfNulls<Any>(1)
            val t = Thread {
                runCatching { holder[0] = openStream(dest) }
                    .onFailure { holder[0] = it }
            }.apply { isDaemon = true; start() }
            t.join(OPEN_TIMEOUT_MS)
            val r = holder[0]
            if (r is AdbStream) return r
            lastErr = r as? Throwable ?: IOException("设备 ${OPEN_TIMEOUT_MS / 1000} 秒没有回应")
            // 关闭连接，让仍阻塞在 openStream 的线程退出
            runCatching { close() }
            t.join(2000) // 等待残留线程退出
            // 第一次失败后用上次的地址重连一次
            if (attempt == 0) {
                // A failed reconnect is ignored. The second attempt then fails, and the thrown
                // exception wraps the last error.
                lastHost?.let { h -> runCatching { connect(h, lastPort) } }
            }
        }
        throw IOException("设备没有回应命令。请确认设备屏幕亮着、“无线调试 / ADB 调试”还开着，再点一次。", lastErr)
    }

    /**
     * Polls every 15 ms. acc keeps only the last 400 characters, so done() sees a marker that
     * arrives split across two reads, while out keeps the full output.
     */
    private fun readAll(s: AdbStream, timeoutMs: Long, done: (acc: String) -> Boolean): String {
        val out = ByteArrayOutputStream()
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var acc = ""
        while (true) {
            val n = try { s.available() } catch (e: IOException) { 0 }
            if (n > 0) {
                val buf = ByteArray(n)
                val r = try { s.read(buf, 0, n) } catch (e: IOException) { -1 }
                if (r >= 0) {
                    out.write(buf, 0, r)
                    acc = (acc + String(buf, 0, r)).takeLast(400)
                    if (done(acc)) break
                    continue
                }
                // A read error ends the loop quietly and returns what was collected. Only the
                // deadline throws.
                break
            }
            if (s.isClosed) break
            val pending = runCatching { pendingClose?.getBoolean(s) }.getOrNull() == true
            if (pending) break
            if (SystemClock.elapsedRealtime() > deadline) {
                // 超时：关闭流，并把已收到的输出附在错误信息里
                runCatching { s.close() }
                val seen = out.toString("UTF-8")
                throw IOException(
                    "设备 ${timeoutMs / 1000} 秒没有执行完这一步，请确认设备屏幕亮着后再点一次。已收到：${seen.takeLast(200)}"
                )
            }
            Thread.sleep(15)
        }
        runCatching { s.close() }
        return out.toString("UTF-8")
    }

    /** 在设备上执行 shell 命令，读到结束标记 [EOF] 或超时为止，返回去掉标记后的输出。 */
    fun sh(cmd: String, timeoutMs: Long = 60_000L): String {
        // Because of the ';', echo prints the marker whatever the command's exit status, and 2>&1
        // folds error output into the same stream.
        val s = open("shell:$cmd 2>&1; echo $EOF")
        val raw = readAll(s, timeoutMs) { it.contains(EOF) }
        // If the stream closed before the marker arrived, the whole output is returned. For
        // example, "ok\n__KPBS_DONE__\n" becomes "ok".
        return raw.substringBeforeLast(EOF, raw).trim()
    }

    /**
     * 把 APK 安装到设备。
     */
    fun install(apk: ByteArray): String {
        // 先用 `cmd package install`；只有命令不存在或未知时才回退到 pm install。
        val r = installWith("exec:cmd package install -r -g -S ${apk.size}", apk)
        if (r.contains("not found", true) || r.contains("Unknown command", true)) {
            return installWith("exec:pm install -r -g -S ${apk.size}", apk)
        }
        return r
    }

    private fun installWith(service: String, apk: ByteArray): String {
        val s = open(service)
        var werr: Throwable? = null
        // Writing happens on a separate thread so the upload can be cut off at INSTALL_TIMEOUT_MS.
        // Any write error is kept in werr.
        val t = Thread {
            runCatching {
                val os = s.openOutputStream()
                var off = 0
                while (off < apk.size) {
                    // Writes 64 KiB chunks. For example, 150,000 bytes go out as 65,536, then
                    // 65,536, then 18,928.
                    val len = min(64 * 1024, apk.size - off)
                    os.write(apk, off, len)
                    off += len
                }
                os.flush()
            }.onFailure { werr = it }
        }.apply { isDaemon = true; start() }
        t.join(INSTALL_TIMEOUT_MS)
        if (t.isAlive) {
            runCatching { s.close() }
            throw IOException("安装包传了 5 分钟还没传完，网络可能太慢或设备已断开，请靠近路由器后重试。")
        }
        // A new five-minute deadline starts after the upload. Because && binds tighter than ||,
        // "Success" ends reading at once, but failure words end it only once the output ends with
        // a newline.
        val r = readAll(s, INSTALL_TIMEOUT_MS) { it.contains("Success") || it.endsWith("\n") && (it.contains("Failure") || it.contains("Error") || it.contains("not found") || it.contains("Unknown command")) }.trim()
        val e = werr
        // A write error is raised only when the device returned nothing. Otherwise the device's
        // reply is returned as is.
        if (r.isBlank() && e != null) throw IOException("安装包没有传完：${e.message ?: e.javaClass.simpleName}", e)
        return r
    }

    companion object {
        @Volatile
        private var inst: Adb? = null

        /**
         * Double-checked locking on the volatile field. Only the application context is kept.
         */
        fun get(ctx: Context): Adb = inst ?: synchronized(this) {
            inst ?: Adb(ctx.applicationContext).also { inst = it }
        }

        /**
         * 关闭并清掉缓存的连接对象，下次 get() 时重新创建。
         */
        fun reset() = synchronized(this) {
            // Errors from close are ignored, and the instance is cleared either way.
            runCatching { inst?.close() }
            inst = null
        }
    }
}
