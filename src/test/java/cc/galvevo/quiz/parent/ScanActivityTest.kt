/*
 * Tests the pairing-code scanner. Camera frames made from generated QR bitmaps go straight into
 * onPreviewFrame, and typed codes go through the manual entry dialog. A code counts as returned
 * only when the activity finishes with RESULT_OK. Wrong links leave it open with a message in the
 * tip, and a typed code of the wrong length toasts.
 */
package cc.galvevo.quiz.parent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private fun open() = Robolectric.buildActivity(ScanActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ScanActivity::class.java)).setup().get()

    /**
     * Null unless the activity is finishing with RESULT_OK; then the "code" extra.
     */
    private fun returned(a: Activity) = shadowOf(a).run { if (a.isFinishing && resultCode == Activity.RESULT_OK) resultIntent.getStringExtra("code") else null }

    @Test
    @Suppress("DEPRECATION")
    fun previewFrameWithTheChildsBindQrReturnsItsCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        Store.server = Stubs.server
        val a = open()
        val cam = Camera.open()
        /** A preview frame's luminance plane holding the QR of text. */
        fun show(text: String) {
            val bmp = QrGen.bitmap(text, 300)
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            cam.parameters = cam.parameters.apply { setPreviewSize(bmp.width, bmp.height) }
            // Each ARGB pixel keeps only its low byte as luminance, which for a black and white QR
            // is 0x00 or 0xFF; the preview size above tells the activity the frame's width and
            // height.
            a.onPreviewFrame(ByteArray(px.size) { px[it].toByte() }, cam)
        }
        val tip = Stubs.find(a.window.decorView, "对准孩子") as TextView
        // Right server but not the bind path, so it is refused.
        show("${Stubs.server}/pay.html?c=12345678")
        assertEquals("这不是控屏博士孩子端的绑定码", tip.text.toString())
        // Bind path on another host than the connected server is refused too.
        show("http://localhost:1/bind.html?c=12345678")
        assertEquals("这个码属于服务器 localhost，和家长端连接的 127.0.0.1 不一致，不能绑定", tip.text.toString())
        assertFalse(a.isFinishing)
        show("${Stubs.server}/bind.html?c=12345678")
        assertEquals("12345678", returned(a))
    }

    @Test
    fun typedCodeOf4Or8DigitsIsReturnedAnyOtherToasts() {
        // Opens manual entry, fills its only field, presses OK and idles so the result lands.
        fun type(a: Activity, code: String) {
            Stubs.tap(a.window.decorView, "扫不了？手动输入配对码")
            val d = Stubs.dialog() as AlertDialog
            Stubs.field(d.window!!.decorView).setText(code)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val a = open()
        // Five digits are rejected and the activity stays open.
        type(a, "12345")
        assertEquals("配对码是 8 位数字", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        type(a, "1234")
        assertEquals("1234", returned(a))
        // A new activity is needed because a finished after returning 1234.
        val b = open()
        type(b, "12345678")
        assertEquals("12345678", returned(b))
    }
}
