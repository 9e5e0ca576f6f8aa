package cc.galvevo.quiz.parent

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceActivityTest {
    private lateinit var fam: String

    @Before
    fun family() { fam = Stubs.newFamily() }

    /** A device registered as Provisioner registers one, plus [extra] config fields: (id, token). */
    private fun device(extra: JSONObject = JSONObject()): Pair<String, String> {
        val cfg = JSONObject().put("grade", 3).put("intervalMin", 30).put("subjects", JSONArray().put("math"))
            .put("questionsPerRound", 1).put("maxQueue", 5).put("enabled", true).put("pinSalt", "s").put("pinHash", "h")
        extra.keys().forEach { cfg.put(it, extra.get(it)) }
        val r = Stubs.http("POST", "/api/family/devices", JSONObject().put("name", "客厅电视").put("model", "M1").put("config", cfg), fam)
        return r.getString("id") to r.getString("token")
    }

    private fun open(id: String): DeviceActivity {
        val app = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(DeviceActivity::class.java, Intent(app, DeviceActivity::class.java).putExtra("id", id)).setup().get()
        Stubs.waitFor("the device page") { "立即弹题" in Stubs.texts(a) }
        return a
    }

    private fun report(token: String, body: JSONObject = JSONObject()) = Stubs.http("POST", "/api/device/report", body, token)

    private fun config(id: String) = Stubs.http("GET", "/api/family/devices/$id", null, fam).getJSONObject("device").getJSONObject("config")

    @Test
    fun pageShowsDeviceAndItsMissingPermissions() {
        val (id, token) = device()
        report(token, JSONObject().put("status", JSONObject().put("accessibility", false).put("overlay", false)
            .put("batteryExempt", true).put("deviceAdmin", false).put("deviceOwner", true)))
        val a = open(id)
        val t = Stubs.texts(a)
        assertTrue(t.toString(), t.count { it == "客厅电视" } == 2 && "M1" in t && "● 在线" in t)
        // Accessibility and overlay are missing; device owner stands for device admin.
        assertEquals(listOf("✕", "✕", "✓", "✓"), t.filter { it.startsWith("✕ ") || it.startsWith("✓ ") }.map { it.take(1) })
        Stubs.tap(a.window.decorView, "2 项权限没打开")
        assertTrue(Stubs.texts(Stubs.dialog()!!.window!!.decorView).any { it.contains("还有 2 项权限没打开") })
    }

    @Test
    fun commandsReachTheDevice() {
        val (id, token) = device()
        val a = open(id)
        Stubs.tap(a.window.decorView, "立即弹题")
        Stubs.toast("已通知孩子设备马上弹题")
        Stubs.tap(a.window.decorView, "允许卸载")
        Stubs.toast("已允许卸载，孩子设备联网后即可卸载控屏博士")
        assertEquals("[\"quiz\",\"allowUninstall\"]", report(token).getJSONArray("commands").toString())
    }

    @Test
    fun usedUpTrialsLeadToSubscriptionAndOtherFailuresToast() {
        val (id, token) = device()
        val answers = JSONArray()
        repeat(10) { answers.put(JSONObject().put("q", "1+1").put("subject", "math").put("correct", true)) }
        report(token, JSONObject().put("answers", answers))
        val a = open(id)
        Stubs.tap(a.window.decorView, "立即弹题")
        Stubs.waitFor("the subscription dialog") { Stubs.dialog() != null }
        val d = Stubs.dialog() as AlertDialog
        val dt = Stubs.texts(d.window!!.decorView)
        assertTrue(dt.toString(), "免费体验已用完" in dt && dt.any { it.contains("订阅") })
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(report(token).getJSONArray("commands").length() == 0)

        Stubs.http("DELETE", "/api/family/devices/$id", null, fam)
        Stubs.tap(a.window.decorView, "立即弹题")
        Stubs.toast("找不到这台设备")
        ShadowToast.reset()
        // A settings change that fails toasts too.
        Stubs.tap(a.window.decorView, "五年级")
        Stubs.toast("找不到这台设备")
        assertEquals(null, Stubs.dialog())
    }

    @Test
    fun slotsSaveAllowSlotsAndTheRangeOlderChildrenRead() {
        // 21:00 to 07:00 the next morning, as one slot writes it.
        val (id, _) = device(JSONObject().put("allowSlots", JSONArray().put(JSONArray().put(1260).put(420)))
            .put("allowFrom", 1260).put("allowTo", 420))
        val a = open(id)
        // The added slot starts an hour after the last end: 08:00-09:00.
        Stubs.tap(a.window.decorView, "添加时段")
        (Stubs.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Stubs.waitFor("two slots, one past midnight") { config(id).getJSONArray("allowSlots").length() == 2 }
        var c = config(id)
        assertEquals("[[480,540],[1260,420]] 0 0", "${c["allowSlots"]} ${c["allowFrom"]} ${c["allowTo"]}")

        Stubs.tap(a.window.decorView, "早晚两段")
        Stubs.waitFor("the preset") { config(id).optInt("allowTo") == 1260 }
        c = config(id)
        assertEquals("[[420,480],[1080,1260]] 420 1260", "${c["allowSlots"]} ${c["allowFrom"]} ${c["allowTo"]}")
        assertEquals("h", c.getString("pinHash"))
    }

    @Test
    fun gradeAndIntervalChangesReachTheServer() {
        val (id, _) = device()
        val a = open(id)
        Stubs.tap(a.window.decorView, "五年级")
        Stubs.waitFor("grade 5") { config(id).optInt("grade") == 5 }
        Stubs.tap(a.window.decorView, "+")
        Stubs.waitFor("35 minutes") { config(id).optInt("intervalMin") == 35 }
        val c = config(id)
        // The whole config is posted each time, so the grade and the PIN survive the interval change.
        assertEquals("5 [\"math\"] true h", "${c["grade"]} ${c["subjects"]} ${c["enabled"]} ${c["pinHash"]}")
        assertTrue("35分钟" in Stubs.texts(a))
    }
}
