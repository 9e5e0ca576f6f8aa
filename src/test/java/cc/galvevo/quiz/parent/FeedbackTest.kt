/*
 * Robolectric tests of the parent app's feedback thread and its notices. A team reply posted
 * through the stub server must reach the parent three ways: as an in-app dialog, as a system
 * notification that opens FeedbackActivity, and as a count on the bottom tab. Opening the thread
 * must then clear that count both locally and on the server. A second test drives NoticeJob
 * directly and checks that Ext.onResume schedules it as a periodic job. A third sends a message
 * through FeedbackActivity, rejects empty text, and closes the screen when no family token is
 * stored.
 */
package cc.galvevo.quiz.parent

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * Looked up on every access, so each test reads the application Robolectric built for that
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A new family's token and id. */
    private fun newFamilyId(): Pair<String, String> {
        // The size of Stubs.out is read before the family is made, so familyIdAfter looks only at
        // output written afterwards, where the new family's id appears.
        val n = Stubs.out.size
        return Stubs.newFamily() to Stubs.familyIdAfter(n)
    }

    /** The intents of the posted notifications. */
    private fun notified() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
        .map { shadowOf(it.contentIntent).savedIntent.component?.className }

    @Test
    fun teamReplyNotifiesInAppAndOnTabThenThreadOpensAndClearsUnread() {
        val (token, id) = newFamilyId()
        // The reply is posted before the activity starts, so the first poll already finds exactly
        // one unread message.
        Stubs.http("POST", "/api/team/reply", JSONObject().put("family", id).put("text", "已收到，我们正在处理"))
        val c = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val main = c.get()
        // Ext.onResume and pollNotices are called by hand so the fetch starts now instead of on a
        // schedule.
        Ext.onResume(main)
        c.resume()
        Ext.pollNotices(app)
        // Polled rather than asserted at once because the notices arrive asynchronously; one reply
        // must give a badge count of exactly 1.
        Stubs.waitFor("the in-app notice and the tab count") { Stubs.dialog("已收到，我们正在处理") != null && Form.navBadgeCount == 1 }
        assertEquals(listOf(FeedbackActivity::class.java.name), notified())
        // The dialog is found by its title, and its positive button must start FeedbackActivity,
        // which the next assertion reads from main's started activities.
        val d = Stubs.dialog("客服回复")!!
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The thread is opened with the notification's own saved intent, so the intent the
        // notification carries is covered, not only the dialog's.
        val pi = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications[0].contentIntent
        val fb = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(pi).savedIntent).setup().get()
        Stubs.waitFor("the thread") { Stubs.texts(fb).any { "客服回复 · " in it } && "已收到，我们正在处理" in Stubs.texts(fb) }
        // Opening the thread must reset the local badge and also the server's unread count,
        // checked next.
        assertEquals(0, Form.navBadgeCount)
        assertEquals(0, Stubs.http("GET", "/api/family/notices", bearer = token).getInt("unread"))
    }

    @Test
    fun noticeJobPollsAndOnResumeSchedulesIt() {
        val (_, id) = newFamilyId()
        Stubs.http("POST", "/api/team/reply", JSONObject().put("family", id).put("text", "新版本已修复"))
        val job = Robolectric.buildService(NoticeJob::class.java).create().get()
        // onStartJob gets null params; returning true means the job keeps working until it reports
        // itself finished.
        assertTrue(job.onStartJob(null))
        Stubs.waitFor("the job to finish") { shadowOf(job).isJobFinished }
        assertEquals(listOf(FeedbackActivity::class.java.name), notified())
        val js = app.getSystemService(JobScheduler::class.java)!!
        // Nothing is pending before onResume, so the single job found afterwards must come from
        // onResume.
        assertTrue(js.allPendingJobs.isEmpty())
        Ext.onResume(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val j = js.allPendingJobs.single()
        assertEquals(NoticeJob::class.java.name, j.service.className)
        assertTrue(j.isPeriodic)
        // 15 minutes, the smallest period JobScheduler allows for periodic jobs.
        assertEquals(15 * 60 * 1000L, j.intervalMillis)
    }

    @Test
    fun sendsFeedbackButNotEmptyTextAndNeedsFamily() {
        val token = Stubs.newFamily()
        val a = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        Stubs.waitFor("the empty thread") { "还没有留言。" in Stubs.texts(a) }
        // Send with an empty field must only toast and post nothing; the single server message
        // counted below confirms it.
        Stubs.tap(a.window.decorView, "发送")
        assertEquals("请先写下反馈内容", ShadowToast.getTextOfLatestToast())
        val field = Stubs.field(a.window.decorView)
        field.setText("孩子的平板不弹题了")
        Stubs.tap(a.window.decorView, "发送")
        Stubs.waitFor("the sent message") { Stubs.texts(a).any { it.startsWith("我 · ") } && "孩子的平板不弹题了" in Stubs.texts(a) }
        // A successful send clears the input field.
        assertEquals("", field.text.toString())
        val m = Stubs.http("GET", "/api/family/feedback", bearer = token).getJSONArray("messages")
        assertEquals(1, m.length())
        assertTrue(m.getJSONObject(0).getBoolean("mine"))
        // With the stored token cleared, a new FeedbackActivity must finish immediately and show a
        // toast instead of the thread.
        Store.familyToken = ""
        val none = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
        assertEquals("请先连接服务器并创建/加入家庭", ShadowToast.getTextOfLatestToast())
    }
}
