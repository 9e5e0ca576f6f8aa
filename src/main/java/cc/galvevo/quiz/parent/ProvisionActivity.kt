package cc.galvevo.quiz.parent

import android.app.Activity
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 通过无线调试（ADB）给孩子设备装好并配置孩子端：先用配对码配对，再连接并部署。
 * 局域网里发现的配对端口和连接端口会自动填上。
 */
class ProvisionActivity : Activity() {
    val h = Handler(Looper.getMainLooper())
    val resolveQueue = ArrayList<NsdServiceInfo>()
    var resolving = false
    @Volatile var pairing = false
    @Volatile var paired = false
    /** IP → 发现的连接端口；配对线程也会读它。 */
    val tlsPorts = ConcurrentHashMap<String, Int>()
    private lateinit var ip: EditText
    private lateinit var pairPort: EditText
    private lateinit var code: EditText
    lateinit var connPort: EditText
    private lateinit var name: EditText
    private lateinit var grade: () -> Int
    private lateinit var interval: () -> Int
    private lateinit var subjects: () -> Set<String>
    private lateinit var pin: EditText
    private lateinit var owner: Switch
    private lateinit var closeAdb: Switch
    lateinit var goBtn: Button
    private lateinit var logTv: TextView
    val logBuf = StringBuilder()
    /** 正在部署或修复，期间不再开始新的一次。 */
    private var running = false

    private var nsd: NsdManager? = null
    // 每种服务一个发现监听器。
    private val discovery = listOf("_adb-tls-connect._tcp", "_adb-tls-pairing._tcp")
        .map { it to ProvisionDiscoveryListener(this) }

    override fun onCreate(st: Bundle?) {
        super.onCreate(st)
        val f = Form(this)
        setContentView(f.root)
        f.title("通过无线调试配置孩子设备")
        f.hint("在孩子设备上打开 开发者选项 →“无线调试”→“使用配对码配对设备”，把弹窗里的 IP 地址、端口和配对码填到下面。手机和设备要连同一个 Wi-Fi。")
        f.into(f.card()) {
            section("① 配对")
            ip = input("设备 IP 地址")
            pairPort = input("配对端口", number = true)
            code = input("配对码（6 位数字）", number = true)
            button("配对") { pair() }
        }
        f.into(f.card()) {
            section("② 连接")
            connPort = input("连接端口（“无线调试”页上 IP 地址冒号后面的数字）", number = true)
        }
        f.into(f.card()) {
            section("③ 孩子端设置")
            name = input("设备名称（如：客厅电视）")
            grade = gradePicker("年级", null, 1)
            interval = stepper("弹题间隔", "孩子每看这么久弹一次题", 30, 5, 120, "分钟", null, null) { v, up -> if (up) v + 5 else v - 5 }
            subjects = chips("科目", null, SUBJECTS, SUBJECTS.keys)
            pin = input("家长密码（4-8 位数字，在设备上管理时用）", number = true, password = true)
            owner = switchRow("设为设备所有者", "防卸载最强；设备上登录了账号时会退回设备管理器", true)
            closeAdb = switchRow("完成后关闭无线调试", "防止别人连接这台设备", true)
        }
        goBtn = f.button("开始配置") { go() }
        f.button("修复权限（已装好孩子端的设备）", false) { repair() }
        logTv = f.text("", 13f, color = Theme.MUTED)

        // 没有 NSD 服务时照常手填。
        nsd = runCatching { getSystemService(NsdManager::class.java) }.getOrNull()
        for ((type, l) in discovery) runCatching { nsd?.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l) }
    }

    override fun onDestroy() {
        for ((_, l) in discovery) runCatching { nsd?.stopServiceDiscovery(l) }
        super.onDestroy()
    }

    /** 逐个解析发现的服务（在 h 上调用）。 */
    fun resolveNext() {
        if (resolving || resolveQueue.isEmpty()) return
        val si = resolveQueue.removeAt(0)
        resolving = true
        runCatching { nsd!!.resolveService(si, ProvisionResolveListener(this)) }
            .onFailure { resolving = false; h.post { resolveNext() } }
    }

    /** 连接端口记到 tlsPorts；配对端口填进表单，IP 为空时一并填上。 */
    fun addFound(si: NsdServiceInfo) {
        val host = si.host?.hostAddress ?: return
        if (si.serviceType.contains("connect")) {
            tlsPorts[host] = si.port
        } else {
            pairPort.setText(si.port.toString())
            if (ip.text.isBlank()) ip.setText(host)
        }
    }

    /** 试连 ip:port，连不上就抛出。 */
    fun probe(ip: String, port: Int?) {
        Socket().use { it.connect(InetSocketAddress(ip, port!!), 3000) }
    }

    /** 等最多 ms 毫秒，直到发现这个 IP 的连接端口；没有则返回 null。 */
    fun waitTlsPort(ip: String, ms: Long): Int? {
        repeat((ms / 200).toInt()) {
            tlsPorts[ip]?.let { return it }
            Thread.sleep(200)
        }
        return tlsPorts[ip]
    }

    /** 表单填齐后自动开始配置。 */
    fun autoGo() {
        if (problem(true) == null) go()
    }

    /** 追加一行日志并显示，任何线程都可调用。 */
    fun log(s: String) {
        synchronized(logBuf) { logBuf.append(s).append('\n') }
        h.post { logTv.text = synchronized(logBuf) { logBuf.toString() } }
    }

    /** 把这一步的结果和日志报给服务器（有家庭且不在离线模式时）。 */
    fun report(step: String, ok: Boolean) {
        if (!Store.hasFamily || Store.offline) return
        val text = synchronized(logBuf) { logBuf.toString() }
        thread {
            runCatching {
                Api.req("POST", "/api/provision/report", JSONObject().put("step", step).put("ok", ok).put("log", text))
            }
        }
    }

    private fun port(e: EditText): Int? = e.text.toString().trim().toIntOrNull()?.takeIf { it in 1..65535 }

    private fun ipOk(): Boolean = IP.matches(ip.text.toString().trim())

    /** 连接所需的项里第一个没填好的提示；needPin 时也查家长密码。 */
    private fun problem(needPin: Boolean): String? = when {
        !ipOk() -> "请填设备的 IP 地址，例如 192.168.1.23"
        port(connPort) == null -> "请填连接端口：设备“无线调试”页上 IP 地址冒号后面的数字"
        needPin && !Regex("\\d{4,8}").matches(pin.text.toString()) -> "家长密码要 4-8 位数字"
        else -> null
    }

    private fun pair() {
        if (pairing) return
        val p = port(pairPort)
        val c = code.text.toString().trim()
        when {
            !ipOk() -> return toast("请填设备的 IP 地址，例如 192.168.1.23")
            p == null -> return toast("请填配对端口：配对码弹窗里 IP 地址冒号后面的数字")
            !Regex("\\d{6}").matches(c) -> return toast("配对码是 6 位数字")
        }
        pairing = true
        val host = ip.text.toString().trim()
        log("▶ 配对 $host:$p …")
        thread(block = ProvisionPairTask(this, host, p, c))
    }

    private fun go() {
        problem(true)?.let { return toast(it) }
        val o = Provisioner.Options(
            name.text.toString().trim(), grade(), interval(), pin.text.toString(),
            subjects().toList(), owner.isChecked, closeAdb.isChecked,
        )
        start("run") { adb -> Provisioner(this, adb, ::log).run(o) }
    }

    private fun repair() {
        problem(false)?.let { return toast(it) }
        start("repair") { adb -> Provisioner(this, adb, ::log).repair() }
    }

    /** 连接设备后在后台执行 work，结束后报告结果。 */
    private fun start(step: String, work: (Adb) -> Boolean) {
        if (running) return
        running = true
        goBtn.isEnabled = false
        val host = ip.text.toString().trim()
        val p = port(connPort)!!
        log("▶ 连接 $host:$p …")
        bg({
            val adb = Adb.get(this)
            if (!adb.connectTo(host, p)) throw IOException("设备没有接受本机，请先配对")
            work(adb)
        }, { e -> done(step, false, e) }) { ok -> done(step, ok, null) }
    }

    private fun done(step: String, ok: Boolean, e: Throwable?) {
        if (e != null) log("✗ 出错：${e.message ?: e.javaClass.simpleName}")
        running = false
        goBtn.isEnabled = true
        report(step, ok)
    }

    companion object {
        private val IP = Regex("\\d{1,3}(\\.\\d{1,3}){3}")
    }
}
