package cc.galvevo.quiz.parent

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private val servers = ArrayList<Process>()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = servers.forEach { it.destroy() }

    /** A server of this test's own offering an update of [size] bytes as version [code], set as Store.server. */
    private fun update(code: Int, size: Int) {
        val apk = tmp.newFile().apply { writeBytes(ByteArray(size)) }
        val pb = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true)
        pb.environment() += mapOf("PORT" to "0", "UPDATE_APK" to apk.path, "UPDATE_VERSION_CODE" to "$code", "UPDATE_VERSION_NAME" to "2.4.0")
        val p = pb.start().also { servers += it }
        Store.server = "http://127.0.0.1:" + Regex("server listening on (\\d+)").find(p.inputStream.bufferedReader().readLine())!!.groupValues[1]
    }

    /** Checks by hand as the 我的 page does and taps 立即更新. */
    private fun checkAndUpdate() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppUpdate.check(a, true)
        Stubs.waitFor("the update dialog") { Stubs.dialog()?.let { "发现新版本 v2.4.0" in Stubs.texts(it.window!!.decorView) } == true }
        (Stubs.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun newerVersionIsDownloadedIntoACommittedInstallSession() {
        update(54, 100_000)
        checkAndUpdate()
        Stubs.waitFor("the session's commit") { shadowOf(app).broadcastIntents.any { it.component?.className == InstallReceiver::class.java.name } }
        assertEquals(100_000L, File(app.cacheDir, "update.apk").length())
    }

    @Test
    fun shortDownloadFailsAndSameVersionIsLatest() {
        update(54, 99_999)
        checkAndUpdate()
        Stubs.waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "更新失败：下载的文件不完整" }
        update(53, 100_000)
        AppUpdate.check(Robolectric.buildActivity(MainActivity::class.java).setup().get(), true)
        Stubs.waitFor("nothing newer") { ShadowToast.getTextOfLatestToast() == "已是最新版本 v2.3.9" }
    }

    @Test
    fun receiverStartsConfirmPromptAndToastsFailure() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "空间不足"))
        assertEquals("安装没有完成：空间不足", ShadowToast.getTextOfLatestToast())
    }
}
