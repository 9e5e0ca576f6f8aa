/*
 * Robolectric tests of MainActivity, the parent app's home screen, run against the stub server.
 * Each test makes a new family, adds devices, answers or replies over HTTP, and then drives the
 * screen through Stubs by tapping texts and waiting for results. The tests cover creating a family
 * when the saved server cannot be reached and after it is changed, offline mode, and the device
 * list with its status lines, permission alert, opening and swipe-to-delete. They also cover
 * binding a child by a scanned code, the answers tab for each device, and the unread count on the
 * feedback tab. Server data must be created before start, because the first load happens during
 * setup.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * lateinit: reading a or root before start throws.
     */
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()
    private val root: View get() = a.window.decorView

    /**
     * setup takes the activity through create, start and resume in one call.
     */
    private fun start() { c = Robolectric.buildActivity(MainActivity::class.java).setup() }

    /**
     * A new family; its resume asks for no reclaim, since earlier tests' families with devices share
     * this IP and would be offered (or moved in) otherwise.
     */
    private fun family(): String {
        val t = Stubs.newFamily()
        // The field is set by reflection on the class with a null receiver, which works because it
        // is static; true marks the reclaim as already asked.
        Ext::class.java.getDeclaredField("reclaimAsked").apply { isAccessible = true }.setBoolean(null, true)
        return t
    }

    private fun device(token: String, name: String, report: JSONObject? = null): JSONObject {
        // The device is added with the family token, and the reply's own device token is then used
        // to post the report as that device.
        val d = Stubs.http("POST", "/api/family/devices",
            JSONObject().put("name", name).put("model", "M-$name").put("config", JSONObject()), token)
        if (report != null) Stubs.http("POST", "/api/device/report", report, d.getString("token"))
        return d
    }

    /**
     * Each call consumes one recorded start; if nothing was started since the last call, it
     * throws.
     */
    private fun started() = shadowOf(a).nextStartedActivity.component!!.className

    @Test
    fun homeWithoutFamilyCreatesOneAtTheSavedServerAndGoesOffline() {
        Stubs.resetExt()
        // Port 1 on localhost has no server, so every request to this address fails.
        Store.server = "http://127.0.0.1:1"
        start()
        assertTrue("创建家庭" in Stubs.texts(a))
        Stubs.tap(root, "已有家庭")
        assertEquals(AccountActivity::class.java.name, started())
        // The server can't be reached: the load error goes to a toast and no family is kept.
        Stubs.tap(root, "创建家庭")
        Stubs.waitFor("the error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(Store.hasFamily)

        Stubs.tap(root, "我的")
        Stubs.tap(root, "我推荐的家庭")
        assertEquals(ReferralActivity::class.java.name, started())
        (Stubs.find(root, "http://127.0.0.1:1") as EditText).setText(Stubs.server)
        Stubs.tap(root, "保存服务器地址")
        assertEquals(Stubs.server, Store.server)
        Stubs.tap(root, "首页")
        Stubs.tap(root, "创建家庭")
        Stubs.waitFor("the family's home page") { "扫码添加设备" in Stubs.texts(a) }
        // A newly created family has no devices.
        assertEquals(emptyList<String>(), Stubs.deviceIds(Store.familyToken))

        Stubs.tap(root, "我的")
        Stubs.tap(root, "离线模式")
        assertTrue(Store.offline)
        Stubs.tap(root, "首页")
        // In offline mode the home shows neither the add-device nor the create-family entry, but
        // does show an item mentioning the parent PIN.
        val t = Stubs.texts(a)
        assertFalse("扫码添加设备" in t || "创建家庭" in t)
        assertTrue(t.any { "家长密码" in it })
        Stubs.tap(root, "用 ADB 安装到孩子设备")
        assertEquals(ProvisionActivity::class.java.name, started())
    }

    @Test
    fun deviceListShowsBadgesOpensDeletesAndAlertsMissingPermissions() {
        val token = family()
        // Only the TV posts a report, so it is listed online while the tablet, which never
        // reported, is listed offline.
        val tv = device(token, "客厅电视", JSONObject().put("tv", true)
            .put("status", JSONObject().put("accessibility", false).put("batteryExempt", true).put("deviceAdmin", true)))
        device(token, "书房平板")
        start()
        // The alert opens by itself once the list loads and must be dismissed with its positive
        // button before the rows are checked.
        Stubs.waitFor("the permission alert") { Stubs.dialog("权限没开全") != null }
        assertTrue(Stubs.texts(Stubs.dialog("权限没开全")!!.window!!.decorView).any { "「客厅电视」还有 2 项权限没打开" in it })
        Stubs.dialog("权限没开全")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // A row is the grandparent of its name's TextView, and the delete helper goes two levels
        // further up to reach the swipe container.
        fun row(n: String) = Stubs.find(root, n)!!.parent.parent as View
        // Each row lists name, model and status in that order; the model is the "M-" name that
        // device() sends.
        assertEquals(listOf("客厅电视", "M-客厅电视", "● 在线"), Stubs.texts(row("客厅电视")))
        assertEquals(listOf("书房平板", "M-书房平板", "● 离线"), Stubs.texts(row("书房平板")))
        row("客厅电视").performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(DeviceActivity::class.java.name, open.component!!.className)
        // The device id travels in the "id" extra.
        assertEquals(tv.getString("id"), open.getStringExtra("id"))

        // Swipe's red 删除 under the row, then the confirm dialog.
        fun delete(n: String) {
            (row(n).parent.parent as ViewGroup).getChildAt(0).performClick()
            // The confirm dialog is found by the quoted device name in its text.
            Stubs.dialog("「$n」")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        delete("书房平板")
        // Removal follows a server call, so the test waits for the row to disappear.
        Stubs.waitFor("the deleted row gone") { Stubs.find(root, "书房平板") == null }
        assertEquals(listOf(tv.getString("id")), Stubs.deviceIds(token))
        // Already gone on the server: the error shows and the row stays.
        Stubs.http("DELETE", "/api/family/devices/${tv.getString("id")}", null, token)
        delete("客厅电视")
        Stubs.toast("找不到这台设备")
        assertTrue("客厅电视" in Stubs.texts(a))
    }

    @Test
    fun scanResultBindsTheChildWaitingWithThatCode() {
        val token = family()
        // hello registers a child waiting to be bound and returns its code, which the scan result
        // then carries.
        val code = Stubs.http("POST", "/api/device/hello", JSONObject().put("model", "Pad-9")).getString("code")
        start()
        fun scan() {
            Stubs.tap(root, "扫码添加设备")
            // The tap starts ScanActivity for a result, and the test answers it directly with
            // RESULT_OK and the code instead of running a scanner.
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(ScanActivity::class.java.name, req.intent.component!!.className)
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("code", code))
        }
        scan()
        Stubs.toast("已绑定「Pad-9」")
        Stubs.waitFor("the bound device listed") { "Pad-9" in Stubs.texts(a) }
        assertEquals(1, Stubs.deviceIds(token).size)
        // The code is used up now: the server's error is shown.
        scan()
        Stubs.toast("没有找到等待绑定的孩子设备")
        assertEquals(1, Stubs.deviceIds(token).size)
        Stubs.tap(root, "用 ADB 安装到孩子设备")
        assertEquals(ProvisionActivity::class.java.name, started())
    }

    @Test
    fun answersTabReportsTheChosenDeviceAcrossReloads() {
        val token = family()
        // Builds one answer record in the shape a device reports, stamped with the current time.
        fun answer(q: String, subject: String, ok: Boolean) = JSONObject().put("q", q).put("subject", subject)
            .put("correct", ok).put("picked", "B").put("ts", System.currentTimeMillis())
        // The TV has one right and one wrong answer, and the tablet one right answer.
        device(token, "电视", JSONObject().put("tv", true)
            .put("answers", JSONArray().put(answer("3+4=?", "math", true)).put(answer("cat 是什么", "english", false))))
        device(token, "平板", JSONObject().put("answers", JSONArray().put(answer("地球是圆的吗", "science", true))))
        start()
        Stubs.tap(root, "答题")
        // The first device, the TV, is shown without any choice being made.
        Stubs.waitFor("the first device's report") { "3+4=?" in Stubs.texts(a) }
        // One of two answers correct gives 50, which appears as a text of its own.
        assertTrue("50" in Stubs.texts(a))
        assertTrue("cat 是什么" in Stubs.texts(a))

        Stubs.tap(root, "平板")
        Stubs.waitFor("the second device's report") { Stubs.find(root, "地球是圆的吗") != null }
        // The view is kept so the reload can be detected by identity: a different view with the
        // same text means the report was rebuilt.
        val before = Stubs.find(root, "地球是圆的吗")
        // Pause and resume trigger the reload; the choice must survive it, so the TV's question
        // stays absent.
        c.pause().resume()
        Stubs.waitFor("the reloaded report") { Stubs.find(root, "地球是圆的吗").let { it != null && it !== before } }
        assertNull(Stubs.find(root, "3+4=?"))
    }

    @Test
    fun unreadFeedbackCountShowsOnTheFeedbackTab() {
        // The output size is taken before the family exists, so familyIdAfter finds this family's
        // id.
        val n = Stubs.out.size
        family()
        val id = Stubs.familyIdAfter(n)
        // Three replies, all unread, should show a count of 3.
        repeat(3) { Stubs.http("POST", "/api/team/reply", JSONObject().put("family", id).put("text", "回复 $it")) }
        start()
        // The tab's parent holds the count before the label, so its texts read "3" followed by the
        // tab label.
        Stubs.waitFor("the count on 反馈") { Stubs.texts(Stubs.find(root, "反馈")!!.parent as View) == listOf("3", "反馈") }
        Stubs.tap(root, "反馈")
        assertEquals(FeedbackActivity::class.java.name, started())
        Stubs.tap(root, "会员")
        assertEquals(SubscriptionActivity::class.java.name, started())
    }
}
