/*
 * Checks the referral screen against the shared test server. One test builds a referral history
 * with raw server calls and checks the screen's counts, per-family rows and progress marks once a
 * pause and resume reloads it. The other renders the poster and decodes its QR back to the
 * referral link. It then drives the share panel through the chooser fallback, the content URI that
 * serves the poster file, and the gallery save with a provider that does or does not accept the
 * insert. Each test makes its own family first, so code() returns that family's referral code.
 */
package cc.galvevo.quiz.parent

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReferralShareTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() creates, starts and resumes the activity; the controller is returned so a test can
     * pause and resume it later.
     */
    private fun open() = Robolectric.buildActivity(ReferralActivity::class.java, Intent(app, ReferralActivity::class.java)).setup()

    /**
     * The family token is the bearer, so the code read is that family's own; a non-2xx reply
     * throws through Stubs.http.
     */
    private fun code(family: String) = Stubs.http("GET", "/api/family/share", bearer = family).getString("code")

    /** A gallery: answers an insert with a new image's URI, or not at all. */
    class Media(private val answer: Boolean) : ContentProvider() {
        override fun onCreate() = true
        // Registered under the "media" authority, so image inserts land here: true answers with
        // the base URI plus "/1", which the save test maps to a byte stream; false answers null,
        // so the save cannot proceed.
        override fun insert(uri: Uri, v: ContentValues?) = if (answer) Uri.withAppendedPath(uri, "1") else null
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(u: Uri) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun rewardsAndListFromTheServerOrTheEmptyCard() {
        val mine = Stubs.newFamily()
        val c = open()
        val a = c.get()
        // The empty card must show before any family has joined, so this wait comes right after
        // opening.
        Stubs.waitFor("the empty list card") { Stubs.texts(a).any { it.startsWith("还没有家庭通过你的推荐加入") } }
        // Each call creates one new family with mine's code as ref, adding one referred family,
        // and returns the new family's token.
        fun join() = Stubs.http("POST", "/api/family/create", JSONObject().put("ref", code(mine))).getString("token")
        // Only the first joined family binds a device and reports an answer, so it meets both
        // success conditions; the second join below meets neither, giving 1 success out of 2
        // families.
        val dev = Stubs.http("POST", "/api/family/devices", JSONObject().put("name", "tv"), join()).getString("token")
        Stubs.http("POST", "/api/device/report", JSONObject().put("answers", JSONArray().put(JSONObject().put("q", "q"))), dev)
        join()
        // The list loads again only on resume, so the new referrals appear only after this pause
        // and resume.
        c.pause().resume()
        Stubs.waitFor("the list") { "已加入，等绑定孩子设备" in Stubs.texts(a) }
        val t = Stubs.texts(a)
        // Both families joined during this run, so each row shows today's date in the screen's
        // yyyy-MM-dd form.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        assertTrue(listOf("已推荐成功 1 户 · 累计获得 1 年会员", "共有 2 户家庭通过你的推荐加入",
            "推荐的家长绑定孩子设备并且孩子开始答题，就算推荐成功：每成功 1 户送你 1 年会员，推荐多户累加多年。",
            "第 1 位家长 · $today 加入", "✅ 绑定孩子设备    ✅ 孩子开始答题    ✅ 奖励 1 年", "推荐成功，奖励 1 年会员",
            "第 2 位家长 · $today 加入", "⬜ 绑定孩子设备    ⬜ 孩子开始答题    ⬜ 奖励 1 年").all { it in t })
        assertFalse(t.any { it.startsWith("还没有家庭") })
    }

    @Test
    fun posterSendFallbackStreamAndSave() {
        val mine = Stubs.newFamily()
        // as on a phone: starting an app that is not installed throws, the system chooser is always there
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        val a = open().get()
        Stubs.tap(a.window.decorView, "生成推荐海报，发给更多家长")
        // The toast shows at once on tap, before the poster is ready and the panel opens.
        assertEquals("正在生成海报…", ShadowToast.getTextOfLatestToast())
        Stubs.waitFor("the share panel") { Stubs.dialog() != null }
        val poster = File(app.cacheDir, "share/poster.png")
        val bmp = BitmapFactory.decodeFile(poster.path)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // The poster's pixels go through ZXing to read back the link its QR holds.
        val link = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        assertEquals("https://share.kids-quiz.example/?f=parent_share&r=" + code(mine), link)

        // Taps a label in the showing panel and returns the activity it started, or null when none
        // started.
        fun tap(label: String): Intent? {
            Stubs.tap(Stubs.dialog()!!.window!!.decorView, label)
            return shadowOf(a).nextStartedActivity
        }
        // The first share target is not installed, so the tap falls back to the system chooser
        // with a toast.
        val chooser = tap("微信好友")!!
        assertEquals("没找到微信好友，请在下面选要分享到的 App", ShadowToast.getTextOfLatestToast())
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent, which carries the poster as a content URI in
        // EXTRA_STREAM.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(poster.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        File(app.cacheDir, "secret").writeText("x")
        // A path with an encoded parent segment must not reach a file outside the share folder:
        // the resolver returns no stream.
        assertNull(app.contentResolver.openInputStream(Uri.parse("content://${uri.authority}/..%2Fsecret")))

        val saved = ByteArrayOutputStream()
        ShadowContentResolver.registerProviderInternal("media", Media(true))
        // Binds the URI Media(true) returns to the saved buffer, so the poster bytes written on
        // save can be compared.
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        Share.open(a)
        // A save that succeeds starts no activity, so tap returns null.
        assertNull(tap("保存图片"))
        assertEquals("已保存到相册「控屏博士」，可以发朋友圈了", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(poster.readBytes(), saved.toByteArray())
        // Now the insert returns null, so saving falls back to the chooser with a different toast.
        ShadowContentResolver.registerProviderInternal("media", Media(false))
        Share.open(a)
        assertEquals(Intent.ACTION_CHOOSER, tap("保存图片")!!.action)
        assertEquals("这台手机不能直接保存，请在分享面板里选「保存」", ShadowToast.getTextOfLatestToast())
    }
}
