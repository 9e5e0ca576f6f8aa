/*
 * Robolectric tests of the notices Ext shows for a family. In the first case, each nearby child
 * device that has said hello gets its own bind dialog. In the second, a reclaim dialog moves
 * devices from an older family once the parent PIN is checked. Both tests use a FeedbackActivity
 * as the host, click the dialog buttons, and then check the stub server's state.
 */
package cc.galvevo.quiz.parent

import android.app.AlertDialog
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    /**
     * Idles the main looper after the click so any work the button posts runs before the test
     * checks.
     */
    private fun click(d: AlertDialog, which: Int) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun childWaitingNearbyIsBoundOrDismissed() {
        val token = Stubs.newFamily()
        // A unique suffix keeps these model names apart from children left on the stub server by
        // other tests.
        val tag = System.nanoTime().toString(36)
        // Each hello returns a ticket: the first is later used to read the bound id, and both must
        // disappear from the nearby list.
        val mine = Stubs.http("POST", "/api/device/hello", JSONObject().put("model", "客厅电视$tag")).getString("ticket")
        val other = Stubs.http("POST", "/api/device/hello", JSONObject().put("model", "邻居平板$tag")).getString("ticket")
        val a = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        Ext.onResume(a)
        Ext.pollNotices(a.applicationContext)
        Stubs.waitFor("both nearby dialogs") { Stubs.dialog("客厅电视$tag") != null && Stubs.dialog("邻居平板$tag") != null }
        assertTrue(Stubs.texts(Stubs.dialog("客厅电视$tag")!!.window!!.decorView).any { "发现孩子设备" in it })
        // The second child is declined and the first accepted, so only the first may end up in the
        // family.
        click(Stubs.dialog("邻居平板$tag")!!, AlertDialog.BUTTON_NEGATIVE)
        click(Stubs.dialog("客厅电视$tag")!!, AlertDialog.BUTTON_POSITIVE)
        Stubs.waitFor("the bind") { ShadowToast.getTextOfLatestToast() == "已绑定「客厅电视$tag」，孩子设备会自动完成设置" }
        val bound = Stubs.http("GET", "/api/device/bound?ticket=$mine").getString("id")
        assertEquals(listOf(bound), Stubs.deviceIds(token))
        Stubs.waitFor("the dismissal") {
            // Both tickets must leave the nearby list, the bound one as well as the dismissed one.
            Stubs.http("GET", "/api/family/notices", bearer = token).getJSONArray("nearby").toString().let { other !in it && mine !in it }
        }
    }

    @Test
    fun reclaimAsksParentPinAndMovesDevices() {
        val old = Stubs.newFamily()
        Api.req("POST", "/api/family/heartbeat")
        // The device stores this salt and hash in its config; the reclaim below refuses 1357 and
        // accepts 2468 against it.
        val (salt, hash) = Pin.make("2468")
        val dev = Stubs.http("POST", "/api/family/devices", JSONObject().put("name", "书房平板").put("model", "Tab")
            .put("config", JSONObject().put("pinSalt", salt).put("pinHash", hash)), old).getString("id")
        // A second family is made, and the reclaim dialog then offers the old family's single
        // device to it.
        val now = Stubs.newFamily()
        val a = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // Called directly so the dialog shows without waiting for a resume.
        Ext.offerReclaim(a, null)
        Stubs.waitFor("the reclaim dialog") { Stubs.dialog("找回孩子设备") != null }
        val d = Stubs.dialog("找回孩子设备")!!
        assertTrue(Stubs.texts(d.window!!.decorView).any { it.startsWith("检测到和你同款的手机之前绑定过 1 台孩子设备") })
        val pin = Stubs.field(d.window!!.decorView)
        // Three digits fail the 4-to-8 digit rule; the toast is checked at once, without waiting.
        pin.setText("246")
        click(d, AlertDialog.BUTTON_POSITIVE)
        assertEquals("家长密码是 4-8 位数字", ShadowToast.getTextOfLatestToast())
        pin.setText("1357")
        click(d, AlertDialog.BUTTON_POSITIVE)
        Stubs.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "家长密码不对" }
        // A wrong PIN only toasts and leaves the dialog open for another try.
        assertTrue(d.isShowing)
        pin.setText("2468")
        click(d, AlertDialog.BUTTON_POSITIVE)
        Stubs.waitFor("the reclaim") { ShadowToast.getTextOfLatestToast() == "已找回 1 台孩子设备" }
        assertFalse(d.isShowing)
        // On success the one device moves completely, leaving the old family empty.
        assertEquals(listOf(dev), Stubs.deviceIds(now))
        assertEquals(emptyList<String>(), Stubs.deviceIds(old))
    }
}
