/*
 * Tests the subscription screen against the shared server: the plans and prices, the pay dialog
 * whose QR encodes the order, and the 3-second status polling that runs while the dialog shows and
 * stops once it closes. A plan extra opens the pay dialog at once. With no family token the screen
 * closes with a toast. Polling is observed through the main looper's next scheduled task.
 */
package cc.galvevo.quiz.parent

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.time.Duration
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * The optional plan extra asks the screen to order that plan straight away.
     */
    private fun open(plan: String? = null) = Robolectric.buildActivity(SubscriptionActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity::class.java).apply { if (plan != null) putExtra("plan", plan) }).setup().get()

    /** The text of the QR the pay dialog shows. */
    private fun payQr(d: AlertDialog): String {
        // single() fails unless the dialog holds exactly one bitmap image, the QR.
        val bmp = Stubs.views(d.window!!.decorView).mapNotNull { (it as? ImageView)?.drawable as? BitmapDrawable }.single().bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }

    /** How far ahead the next main-thread task is due (the poll tick is 3 s). */
    private fun nextDue() = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()

    @Test
    fun plansThenPayDialogPollsUnpaidUntilClosed() {
        Stubs.newFamily()
        val a = open()
        Stubs.waitFor("the plans") { "立即开通 ¥99" in Stubs.texts(a) }
        val t = Stubs.texts(a)
        // A new family still has all 10 free tries.
        assertTrue("免费体验：孩子还能免费答题 10 次（共 10 次）" in t)
        assertTrue(listOf("月度会员", "¥19.9", "年度会员", "限时价", "终身会员", "¥199", "终身有效 · 一次性购买，不再续费").all { it in t })
        val strike = Stubs.find(a.window.decorView, "原价") as TextView
        assertEquals("原价 ¥238.8", strike.text.toString())
        // Only the crossed-out original price carries the strike-through flag, and it shows once.
        assertTrue(strike.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(1, t.count { it.startsWith("原价") })

        Stubs.tap(a.window.decorView, "立即开通 ¥99")
        Stubs.waitFor("the pay dialog") { Stubs.dialog() != null }
        val d = Stubs.dialog() as AlertDialog
        // The amount is in hundredths: ¥99 gives 9900.
        assertTrue(Regex("https://pay\\.invalid/qr\\?order=T\\d+&amount=9900").matches(payQr(d)))
        // Running the first 3-second tick polls; an unpaid answer must schedule the next poll
        // within 3 s.
        looper.idleFor(Duration.ofSeconds(3))
        Stubs.waitFor("the next poll after an unpaid answer") { nextDue() in 1..3000 }
        assertTrue(d.isShowing)

        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        looper.idle()
        // a tick that still polled would start its request thread: wait for any such thread, then look
        val before = Thread.getAllStackTraces().keys
        looper.idleFor(Duration.ofSeconds(3))
        (Thread.getAllStackTraces().keys - before).forEach { it.join(10000) }
        looper.idle()
        // Nothing due within 3 s means polling stopped with the dialog.
        assertFalse(nextDue() in 1..3000)
    }

    @Test
    fun planExtraOrdersAtOnceWhenTrialsAreUsedUpAndNoFamilyCloses() {
        val family = Stubs.newFamily()
        val dev = Stubs.http("POST", "/api/family/devices", JSONObject().put("name", "tv"), family).getString("token")
        val answers = JSONArray((1..10).map { JSONObject().put("q", "q$it").put("correct", true) })
        // Ten answers from a bound device use up all 10 free tries.
        Stubs.http("POST", "/api/device/report", JSONObject().put("answers", answers), dev)
        val a = open("month")
        Stubs.waitFor("the pay dialog") { Stubs.dialog() != null }
        assertTrue("免费体验已用完，孩子设备已暂停弹题；开通后马上恢复" in Stubs.texts(a))
        // The monthly plan's ¥19.9 gives 1990.
        assertTrue(payQr(Stubs.dialog() as AlertDialog).endsWith("&amount=1990"))
        assertTrue(Stubs.texts(Stubs.dialog()!!.window!!.decorView).any { it.startsWith("微信扫码支付 ¥19.9") })

        // With no family token, the screen toasts and finishes at once.
        Store.familyToken = ""
        val b = open()
        assertEquals("请先连接服务器并创建/加入家庭", ShadowToast.getTextOfLatestToast())
        assertTrue(b.isFinishing)
    }
}
