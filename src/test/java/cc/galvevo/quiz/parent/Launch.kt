/*
 * Runs the parent app interactively inside Robolectric and stands in for the Android activity
 * manager by keeping its own back stack of activity controllers. It opens the launcher activity
 * and then replays script lines from the file named by the script system property. After each
 * action, settle pumps the main looper until the app's background threads go quiet. While doing so
 * it opens any activity the top one started and pops any that finished, passing their results
 * back. show prints the visible texts of the top activity, any dialog and the latest toast, and
 * shot renders the screen into a PNG.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app in its host, Robolectric, against stubs/server.js and stubs/device.js.
 * `mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dscript=FILE]`; the script
 * has one user's action a line: tap TEXT, type HINT TEXT, back, show, shot FILE. The child device
 * takes CONNECT_PORT, PAIR_PORT and PAIR_CODE from the environment, so a script can type them.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    /**
     * One back-stack slot: the activity's controller and its request code, or null when it was
     * started without a result request; only entries with a code deliver a result when they
     * finish.
     */
    private class Entry(val c: ActivityController<out Activity>, val request: Int?)
    private val stack = ArrayList<Entry>()
    /**
     * The current activity is always the last entry; reading it with an empty stack throws.
     */
    private val top get() = stack.last().c.get()

    @Test
    fun run() {
        /**
         * Points the app at the stub server before any activity is created.
         */
        Store.server = Stubs.server
        val d = Stubs.device()
        println("server ${Stubs.server}; child device 127.0.0.1 connect port ${d.connect}, pairing port ${d.pair}, code ${d.code}")
        val app = RuntimeEnvironment.getApplication()
        /**
         * The launcher intent carries no request code, so the root entry never receives a result.
         */
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null)
        settle()
        show()
        /**
         * Without a non-blank script property, the run ends after printing the first screen.
         */
        val script = System.getProperty("script")?.takeIf { it.isNotBlank() } ?: return
        for (line in File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            // Splits at the first space only: "type Name my text" gives cmd "type" and arg "Name
            // my text", and a bare "back" gives an empty arg.
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // An AssertionError from a failed lookup is printed, and the script carries on with
            // its next line.
            try {
                // tap goes to an open dialog only when the dialog holds the text, otherwise to the
                // top activity; back cancels a dialog if there is one and never reaches the
                // activity in that case.
                when (cmd) {
                    "tap" -> Stubs.dialog()?.window?.decorView?.takeIf { Stubs.find(it, arg) != null }
                        ?.let { Stubs.tap(it, arg) } ?: Stubs.tap(top.window.decorView, arg)
                    "type" -> type(arg)
                    "back" -> Stubs.dialog()?.cancel() ?: top.onBackPressed()
                    "show" -> show()
                    "shot" -> shot(File(arg))
                    else -> println("unknown action: $cmd")
                }
            } catch (e: AssertionError) { println("(${e.message})") }
            // Settles after every line, failed ones included, so the next line sees a steady
            // screen.
            settle()
        }
    }

    /** Plays the activity manager: a started activity of the app becomes current. */
    private fun open(intent: Intent, request: Int?) {
        // Only explicit intents naming a class under the app's id are opened; implicit or outside
        // intents are just logged.
        val cls = intent.component?.className
        if (cls == null || !cls.startsWith(BuildConfig.APPLICATION_ID)) { println("(opens outside the app: ${intent.action})"); return }
        // FLAG_ACTIVITY_CLEAR_TASK tears down every entry, top first; otherwise the current
        // activity is only paused and stopped because it stays below the new one.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).c.pause().stop().destroy()
        else stack.lastOrNull()?.c?.pause()?.stop()
        // setup takes the new activity through create, start and resume with the caller's intent,
        // so its getIntent returns what was sent.
        @Suppress("UNCHECKED_CAST")
        stack.add(Entry(Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup(), request))
    }

    /** The app's background work: a thread other than this one running the app's code. */
    private fun busy() = Thread.getAllStackTraces().any { (t, st) ->
        t !== Thread.currentThread() && !t.isDaemon && st.any { it.className.startsWith(BuildConfig.APPLICATION_ID) }
    }

    /** Runs the main looper until the app's background work is done, then follows starts and finishes. */
    private fun settle() {
        // Counts consecutive quiet rounds; three in a row end the loop, and any new activity,
        // finish or busy round resets the count to 0.
        var quiet = 0
        // A 60-second cap keeps an app that never goes idle from hanging the run.
        val end = System.currentTimeMillis() + 60000
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val a = top
            val s = shadowOf(a)
            // Plain starts also appear here with request code -1, which becomes null so no result
            // is delivered for them later.
            val started = s.nextStartedActivityForResult
            if (started != null) { open(started.intent, started.requestCode.takeIf { it >= 0 }); quiet = 0; continue }
            // The root entry is never popped, so a finishing first activity stays on the stack.
            if (a.isFinishing && stack.size > 1) {
                val gone = stack.removeAt(stack.size - 1)
                gone.c.pause().stop().destroy()
                val below = stack.last().c
                // The result code and data go to the activity below only when it asked for a
                // result; receiveResult finds the request code by the intent the finished activity
                // was started with.
                gone.request?.let { shadowOf(below.get()).receiveResult(gone.c.intent, s.resultCode, s.resultIntent) }
                // restart then resume brings the activity below back to the front through
                // onRestart, onStart and onResume.
                below.restart().resume()
                quiet = 0; continue
            }
            // A round is quiet only when no other non-daemon thread has the app's code on its
            // stack.
            if (busy()) quiet = 0 else quiet++
            Thread.sleep(100)
        }
    }

    /** Types into the field whose hint, or label above it, starts with the longest leading words of arg. */
    private fun type(arg: String) {
        // A shown dialog takes the input before the activity under it.
        val root = Stubs.dialog()?.window?.decorView ?: top.window.decorView
        val views = Stubs.views(root).filter { it.isShown }
        // A field matches by its hint; failing that, it is the first EditText after the first
        // plain TextView whose text starts with the words.
        fun field(hint: String) = views.filterIsInstance<EditText>().firstOrNull { it.hint?.startsWith(hint) == true }
            ?: views.indexOfFirst { it is TextView && it !is EditText && it.text.startsWith(hint) }.takeIf { it >= 0 }
                ?.let { i -> views.drop(i).filterIsInstance<EditText>().firstOrNull() }
        val words = arg.split(" ")
        // Tries the longest prefix first and always leaves at least one word to type: "Child name
        // Tom" tries "Child name" with text "Tom", then "Child" with text "name Tom".
        for (n in words.size - 1 downTo 1) field(words.take(n).joinToString(" "))?.let { it.setText(words.drop(n).joinToString(" ")); return }
        // Also reached when arg is a single word, since the loop then has nothing to try.
        throw AssertionError("no field for \"$arg\"")
    }

    /** The texts a person sees: shown views only. */
    private fun visible(v: View?): List<String> = when {
        // isShown also checks ancestors, so a hidden view hides its whole subtree.
        v == null || !v.isShown -> emptyList()
        // EditText is a TextView, so typed text and button labels are listed too; blank texts are
        // dropped.
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { visible(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show() {
        // Texts are listed depth first in view-tree order and joined with " | ".
        println("[${top.javaClass.simpleName}] " + visible(top.window.decorView).joinToString(" | "))
        Stubs.dialog()?.let { println("[dialog] " + visible(it.window!!.decorView).joinToString(" | ")) }
        // ShadowToast keeps the latest toast, so the same text is printed again on every show
        // until a new toast appears.
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
    }

    private fun shot(file: File) {
        // The activity window comes first so a dialog is drawn on top of it.
        val views = listOfNotNull(top.window.decorView, Stubs.dialog()?.window?.decorView)
        val w = top.resources.displayMetrics.widthPixels
        val h = top.resources.displayMetrics.heightPixels
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (v in views) {
            val exact = View.MeasureSpec.EXACTLY
            // The activity fills the screen exactly, while a dialog gets 90% of the width and at
            // most the screen height.
            if (v === views[0]) v.measure(View.MeasureSpec.makeMeasureSpec(w, exact), View.MeasureSpec.makeMeasureSpec(h, exact))
            else v.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, exact), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            canvas.save()
            // For example, on a 1080 by 1920 screen a dialog measured 972 by 600 is drawn at (54,
            // 660), while the activity stays at the top left.
            canvas.translate((w - v.measuredWidth) / 2f, if (v === views[0]) 0f else (h - v.measuredHeight) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        // Parent folders are created so a script may name a new directory.
        file.absoluteFile.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(saved ${file.absolutePath})")
    }
}
