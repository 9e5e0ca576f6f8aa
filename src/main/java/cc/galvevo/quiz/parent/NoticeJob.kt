package cc.galvevo.quiz.parent

import android.app.job.JobParameters
import android.app.job.JobService

class NoticeJob : JobService() {
    override fun onStartJob(params: JobParameters?) = false
    override fun onStopJob(params: JobParameters?) = false
}
