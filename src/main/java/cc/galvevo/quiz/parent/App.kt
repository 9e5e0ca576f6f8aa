/*
 * Runs app-wide setup and drives a repeating background ping to the server. onCreate installs
 * Conscrypt as the top security provider, initialises Store and fills Api.market on a worker
 * thread. A count of resumed activities starts beat on the first resume and cancels it when the
 * last activity pauses. Each beat run does its network work on a new thread and reschedules itself
 * on the main looper.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.security.Security
import kotlin.concurrent.thread
import org.conscrypt.Conscrypt
import org.json.JSONObject

class App : Application() {
    private val h = Handler(Looper.getMainLooper())

    /**
     * Number of activities between resume and pause.
     */
    private var resumed = 0

    // Pings the server once a minute while any activity is resumed.
    private val beat: Runnable = object : Runnable {
        override fun run() {


            // Heartbeat failures are swallowed, so pollNotices and refreshSubjects still run after
            // it, in that order. When offline, nothing is sent but the timer keeps going.
            if (Store.hasFamily && !Store.offline) {
                thread {
                    runCatching { Api.req("POST", "/api/family/heartbeat") }
                    Ext.pollNotices(this@App)

                    refreshSubjects()
                }
            } else if (!Store.offline) {
                thread {
                    runCatching {
                        Api.req("POST", "/api/hello", JSONObject().put("kind", "parent"))
                    }
                }
            }
            // The beat reschedules regardless of request outcome, so only removeCallbacks stops
            // it.
            h.postDelayed(this, 60000)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Position 1 makes Conscrypt the preferred provider before Store.init or any request runs.
        Security.insertProviderAt(Conscrypt.newProvider(), 1)
        Store.init(this)
        thread {
            try {
                // Until this worker thread finishes, requests carry an empty market header.
                Api.market = URLEncoder.encode(DeviceName.market(this), "UTF-8")
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
        registerActivityLifecycleCallbacks(object :ActivityLifecycleCallbacks{
            override fun onActivityCreated(activity:Activity, p:Bundle?){}

            override fun onActivityStarted(activity:Activity){}

            override fun onActivityResumed(activity:Activity){
                // Only the 0→1 transition starts the beat. Removing the callback first keeps a
                // single pending copy, so the beat fires now and then every minute.
                if(resumed++==0){h.removeCallbacks(beat);h.post(beat)}
            }

            override fun onActivityPaused(activity:Activity){
                // Clamping to 0 keeps the count from going negative if a pause arrives without a
                // matching resume.
                if(--resumed<=0){resumed=0;h.removeCallbacks(beat)}
            }
            override fun onActivityStopped(activity:Activity){}
            override fun onActivitySaveInstanceState(a:Activity,o:Bundle){}
            override fun onActivityDestroyed(a:Activity){}
        });
    }
}
