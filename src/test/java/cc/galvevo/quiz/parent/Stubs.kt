package cc.galvevo.quiz.parent

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The tests' side of the stand-ins: starts stubs/server.js and stubs/device.js as node processes,
 * plays the child device and the support team over HTTP, and reads the app's screens.
 */
object Stubs {
    /** Every console line the started stand-ins printed, in order. */
    val out: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Base URL of the one server that the whole test run shares. */
    val server: String by lazy {
        val m = start(listOf("node", "stubs/server.js"), mapOf("PORT" to "0"), Regex("server listening on (\\d+)"))
        "http://127.0.0.1:" + m.groupValues[1]
    }

    class Device(val connect: Int, val pair: Int, val code: String, val process: Process)

    /** A child device stand-in; args such as "--tv" or "--account". */
    fun device(vararg args: String): Device {
        val p = arrayOfNulls<Process>(1)
        val m = start(listOf("node", "stubs/device.js") + args, emptyMap(),
            Regex("device listening connect=(\\d+) pair=(\\d+) code=(\\d{6})"), p)
        return Device(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3], p[0]!!)
    }

    private fun start(cmd: List<String>, env: Map<String, String>, ready: Regex, keep: Array<Process?>? = null): MatchResult {
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        pb.environment().putAll(env)
        val p = pb.start()
        keep?.set(0, p)
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val first = java.util.concurrent.ArrayBlockingQueue<MatchResult>(1)
        Thread {
            p.inputStream.bufferedReader().forEachLine { line ->
                out.add(line)
                ready.find(line)?.let { first.offer(it) }
            }
        }.apply { isDaemon = true; start() }
        return first.poll(20, java.util.concurrent.TimeUnit.SECONDS)
            ?: throw IllegalStateException("${cmd.joinToString(" ")} did not start: $out")
    }

    /** Waits for a console line and gives its match. */
    fun line(re: Regex, timeoutMs: Long = 10000): MatchResult {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            synchronized(out) { out.asReversed().firstNotNullOfOrNull { re.find(it) } }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no console line matching $re")
    }

    /** A raw call to the server as the child or the team makes it; a non-2xx throws its error text. */
    fun http(method: String, path: String, body: JSONObject? = null, bearer: String? = null): JSONObject {
        val c = URL(server + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer $bearer")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val ok = c.responseCode in 200..299
        val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        if (!ok) throw RuntimeException(JSONObject(text).optString("error"))
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /**
     * Ext keeps its state in statics, which outlive one test's application; this clears them and
     * parks the notices long poll, so each test's own polls deliver its notices.
     */
    fun resetExt() {
        fun field(n: String) = Ext::class.java.getDeclaredField(n).apply { isAccessible = true }
        listOf("lifecycleHooked" to false, "reclaimAsked" to false, "current" to null, "lastBadge" to -1)
            .forEach { (n, v) -> field(n).set(null, v) }
        listOf("pendingNearby", "pendingAt", "nearbyShownOn").forEach { (field(it).get(null) as MutableMap<*, *>).clear() }
        val live = field("liveThread")
        if ((live.get(null) as Thread?)?.name != "parked") live.set(null, Thread { Thread.sleep(Long.MAX_VALUE) }.apply { name = "parked"; isDaemon = true; start() })
        Form.navBadgeCount = 0
    }

    /** Points the app at the shared server and gives it a new family of its own. */
    fun newFamily(): String {
        resetExt()
        Store.server = server
        Store.familyToken = http("POST", "/api/family/create", JSONObject()).getString("token")
        return Store.familyToken
    }

    /** The id of the first family the server created after console line n (it prints `family created <id>`). */
    fun familyIdAfter(n: Int): String {
        var id: String? = null
        waitFor("the family id") {
            id = synchronized(out) { out.drop(n).firstNotNullOfOrNull { Regex("family created (\\w+)").find(it)?.groupValues?.get(1) } }
            id != null
        }
        return id!!
    }

    /** Runs the main looper until cond holds, while the app's background threads work. */
    fun waitFor(what: String, timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The texts of a view tree, depth first. */
    fun texts(v: View?): List<String> = when (v) {
        null -> emptyList()
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(a: Activity): List<String> = texts(a.window.decorView)

    /** The showing dialog, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Every view of a tree, depth first. */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The showing dialog that holds a text t. */
    fun dialog(t: String) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && find(it.window!!.decorView, t) != null } as AlertDialog?

    /** The first field of a tree. */
    fun field(root: View) = views(root).filterIsInstance<android.widget.EditText>().first()

    /** Waits for the toast t. */
    fun toast(t: String) = waitFor("toast $t") { ShadowToast.getTextOfLatestToast() == t }

    /** The ids of a family's devices on the server. */
    fun deviceIds(token: String) = http("GET", "/api/family/devices", bearer = token).getJSONArray("devices")
        .let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("id") } }

    /** The first view under root whose text is t (exactly, else containing it). */
    fun find(root: View, t: String): View? {
        val views = views(root).filter { it is TextView && it.isShown }
        return views.firstOrNull { (it as TextView).text.toString() == t } ?: views.firstOrNull { (it as TextView).text.toString().contains(t) }
    }

    /** Taps the view with text t, or the nearest clickable parent of it. */
    fun tap(root: View, t: String) {
        var v: View? = find(root, t) ?: throw AssertionError("no \"$t\" in ${texts(root)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: throw AssertionError("\"$t\" is not clickable")).performClick()
    }
}
