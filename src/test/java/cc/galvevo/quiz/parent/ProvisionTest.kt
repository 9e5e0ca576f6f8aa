/*
 * Robolectric tests of ProvisionActivity, which pairs with a child device over ADB wireless
 * debugging and then sets it up. They run against the stub server and a stub device from
 * Stubs.device on 127.0.0.1. Each test fills fields by their labels and feeds NSD discovery
 * results through ShadowNsdManager. It follows progress through the activity's logBuf, taking the
 * go button's return to enabled as the sign that a run has ended. Afterwards it reads device state
 * through the Adb shell and the Provisioner content provider, and checks the family's devices and
 * the stub output with Stubs.line.
 */
package cc.galvevo.quiz.parent

import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.widget.EditText
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProvisionTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: ProvisionActivity
    private val root get() = a.window.decorView
    /**
     * Copied out while holding a lock on logBuf so the test reads a consistent snapshot.
     */
    private val log get() = synchronized(a.logBuf) { a.logBuf.toString() }

    private fun open(): String {
        val token = Stubs.newFamily()
        a = Robolectric.buildActivity(ProvisionActivity::class.java, Intent(app, ProvisionActivity::class.java)).setup().get()
        return token
    }

    /** Types into the field under the label. */
    private fun type(label: String, text: String) {
        // The field is the first EditText at or after the label in view-tree order; if the label
        // is missing, indexOf gives -1 and drop throws.
        val vs = Stubs.views(root)
        (vs.drop(vs.indexOf(Stubs.find(root, label))).first { it is EditText } as EditText).setText(text)
    }

    /** NSD finds and resolves a service of the device on 127.0.0.1. */
    private fun found(type: String, port: Int) {
        // The shadow holds the listeners the activity registered, so the test can call them as the
        // system would.
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        // The found service carries no host or port; those arrive only in the resolved info, as
        // with real NSD.
        val si = NsdServiceInfo().apply { serviceName = "adb-$port"; serviceType = type }
        // Exactly one discovery listener must exist for the type, or single throws.
        nsd.getDiscoveryListeners(type)!!.single().onServiceFound(si)
        // Idles between found and resolved so the activity's resolve request is registered before
        // its listener is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        nsd.getResolveListeners(si)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = si.serviceName; serviceType = type; host = InetAddress.getByName("127.0.0.1"); this.port = port
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status(): JSONObject {
        // Runs a content provider call through the device shell and parses the JSON object
        // following status= in its output.
        val s = Adb.get(app).sh("content call --uri ${Provisioner.AUTH} --method status")
        return JSONObject(Regex("status=(\\{.*\\})").find(s)!!.groupValues[1])
    }

    /** Waits until the log shows t and the run is over. */
    private fun done(t: String) = Stubs.waitFor(t, 60000) { t in log && a.goBtn.isEnabled }

    /**
     * The toast text doubles as the assertion message, so a failure shows what was actually
     * toasted.
     */
    private fun toasted(t: String) = assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(t))

    @Test
    fun badInputGetsToastAndWrongCodeIsRefused() {
        val d = Stubs.device()
        open()
        // A three-part IP is rejected first; each bad input below is then fixed so the next check
        // is reached.
        type("设备 IP 地址", "127.0.0")
        type("配对端口", d.pair.toString())
        type("配对码（6 位数字）", d.code)
        Stubs.tap(root, "配对")
        toasted("IP")
        type("设备 IP 地址", "127.0.0.1")
        type("配对码（6 位数字）", "12345")
        Stubs.tap(root, "配对")
        toasted("6 位")
        // Starting setup first without a connect port and then with a two-digit parent PIN toasts
        // each problem in turn.
        Stubs.tap(root, "开始配置")
        toasted("连接端口")
        type("连接端口（", d.connect.toString())
        type("家长密码（", "12")
        Stubs.tap(root, "开始配置")
        toasted("家长密码")
        // No rejected attempt may write anything to the log.
        assertEquals("no attempt on bad input", "", log)

        // One more than the real code, kept to six digits: 123456 becomes 123457, and 999999 wraps
        // to 000000.
        type("配对码（6 位数字）", ((d.code.toInt() + 1) % 1000000).toString().padStart(6, '0'))
        Stubs.tap(root, "配对")
        Stubs.waitFor("the refusal") { "✗ 配对失败" in log }
        assertFalse(a.paired)
        // The stub output must show the device refusing and the app reporting the failed pair to
        // the server.
        Stubs.line(Regex("device pairing refused"))
        Stubs.line(Regex("provision report pair false ▶ 配对 127.0.0.1:${d.pair}"))
    }

    @Test
    fun pairingThenFoundConnectPortRunsTheWholeSetup() {
        val d = Stubs.device()
        val token = open()
        // Only the pairing service is announced at first; the connect service follows once pairing
        // is done.
        found("_adb-tls-pairing._tcp", d.pair)
        type("配对码（6 位数字）", d.code)
        type("设备名称（", "客厅电视")
        Stubs.tap(root, "三年级")
        type("家长密码（", "1234")
        Stubs.tap(root, "配对")
        // After pairing, the run waits to find the connect service, which the test then supplies.
        Stubs.waitFor("pairing") { "正在查找" in log }
        assertTrue(a.paired)
        val adb = Adb.get(app)
        // The test connects its own Adb client and seeds the accessibility list with another
        // service plus an old entry of the app's package, so the run must replace that entry and
        // keep the other.
        assertTrue(adb.connectTo("127.0.0.1", d.connect))
        adb.sh("settings put secure enabled_accessibility_services 'x.y/.S:${Provisioner.PKG}/.Old'")
        found("_adb-tls-connect._tcp", d.connect)

        done("✓ 完成")
        // The final log line must name the 30-minute interval and the grade tapped earlier.
        assertTrue(log, log.trim().lines().last().startsWith("✓ 完成。孩子每看 30 分钟会弹出3 年级的题目"))
        assertEquals("x.y/.S:${Provisioner.A11Y}", adb.sh("settings get secure enabled_accessibility_services"))
        assertEquals("1", adb.sh("settings get secure accessibility_enabled"))
        val st = status()
        // Every permission in the status report must be on after a full run.
        for (k in listOf("secureSettings", "overlay", "batteryExempt", "accessibility", "deviceAdmin", "deviceOwner")) assertTrue(k, st.getBoolean(k))
        val devs = Stubs.http("GET", "/api/family/devices", bearer = token).getJSONArray("devices")
        assertEquals(1, devs.length())
        val dev = devs.getJSONObject(0)
        assertEquals("客厅电视", dev.getString("name"))
        // Grade 3 comes from the option tapped earlier, and 30 minutes matches the finish line in
        // the log.
        assertEquals(3, dev.getJSONObject("config").getInt("grade"))
        assertEquals(30, dev.getJSONObject("config").getInt("intervalMin"))
        // The id the device logged when binding must match the server's device.
        assertEquals(dev.getString("id"), Stubs.line(Regex("device bound (\\S+)")).groupValues[1])
        Stubs.line(Regex("provision report run true ▶ 配对 127.0.0.1:${d.pair}"))
    }

    @Test
    fun ownerRefusalFallsBackToAdminAndRepairSucceeds() {
        // With --account the stub device refuses device owner, as the log check below shows.
        val d = Stubs.device("--account")
        open()
        // Here the connect service is found before pairing, the reverse of the previous test.
        found("_adb-tls-connect._tcp", d.connect)
        found("_adb-tls-pairing._tcp", d.pair)
        type("配对码（6 位数字）", d.code)
        type("家长密码（", "5678")
        Stubs.tap(root, "配对")
        done("✓ 完成")
        // The log must show both the failed owner step and the fallback to device-admin mode.
        assertTrue(log, "设备所有者设置失败" in log && "退回“设备管理器”模式" in log)
        val st = status()
        assertTrue(st.getBoolean("deviceAdmin"))
        assertFalse(st.getBoolean("deviceOwner"))

        // Repair runs against the same device and is awaited until its closing message appears.
        Stubs.tap(root, "修复权限")
        done("以后电视重启")
        Stubs.line(Regex("provision report repair true ▶ 配对 127.0.0.1:${d.pair}"))
    }
}
