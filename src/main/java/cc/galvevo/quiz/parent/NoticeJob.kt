package cc.galvevo.quiz.parent

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/** Ext.schedule 排的定时任务：在后台拉一次通知。 */
class NoticeJob : JobService() {
    /**
     * The poll makes network calls, so it runs on its own thread; true keeps the job open until
     * that thread calls jobFinished.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        thread {
            Ext.pollNotices(applicationContext)
            jobFinished(params, false)
        }
        return true
    }

    /** A stopped poll is not retried; the next period polls again. */
    override fun onStopJob(params: JobParameters?) = false
}
