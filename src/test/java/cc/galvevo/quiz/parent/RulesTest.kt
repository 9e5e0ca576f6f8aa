/*
 * Checks several app helpers directly, using one plain activity as the context and view host. The
 * areas covered are the missing-permission list and its once-a-day alert, the stats report, the
 * API client's error text, Store's setters, the stack trace shortener, swipe-to-delete, FlowLayout
 * wrapping and PIN hashing. Results are read from returned values, view texts or the showing
 * dialog. Only the API test starts a server, a local one on a free port.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val a: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun permMissingSkipsUnreportedAndCoveredPerms() {
        // The status objects use unquoted keys, which org.json accepts; keys gives each missing
        // permission's key in order.
        fun keys(st: String) = PermAlert.missing(JSONObject("{status:$st}")).map { it.key }
        // Per these cases, a status without accessibility yields nothing even with overlay false,
        // and deviceOwner true leaves deviceAdmin off the list.
        assertEquals(listOf<String>(), keys("{overlay:false}"))
        assertEquals(listOf("batteryExempt", "deviceAdmin"), keys("{accessibility:true}"))
        assertEquals(listOf("accessibility", "overlay", "batteryExempt"), keys("{accessibility:false,deviceOwner:true}"))
    }

    @Test
    fun permAlertComesOnceADayUnlessTheMissingSetChanges() {
        // Runs the check for one device d1 and reports whether an alert showed, dismissing it and
        // idling so the next call starts clean.
        fun alerts(st: String): Boolean {
            PermAlert.checkAll(a, JSONArray("[{id:'d1',status:$st}]"))
            val d = Stubs.dialog() ?: return false
            d.dismiss(); shadowOf(Looper.getMainLooper()).idle(); return true
        }
        assertTrue(alerts("{accessibility:false}"))
        assertFalse(alerts("{accessibility:false}"))
        assertTrue(alerts("{accessibility:true}"))
        // Moves the stamp back 86,400,000 ms, one day, so the unchanged set alerts again.
        Store.setStamp("perm_d1", System.currentTimeMillis() - 86_400_000)
        assertTrue(alerts("{accessibility:true}"))
    }

    @Test
    fun statsReportTotalsThresholdAndRecentLimit() {
        val box = LinearLayout(a)
        fun report(subjects: String) = Form(a).run {
            // The last argument is the recent limit: of Q1 to Q3, only Q1 and Q2 show.
            statsReport(box, JSONObject("{timeouts7d:2,subjects:$subjects,recent:[{q:'Q1'},{q:'Q2'},{q:'Q3'}]}"), 2)
            Stubs.texts(box).joinToString("|")
        }
        val t = report("{math:{total:5,correct:4},english:{total:4,correct:3},other:{total:9,correct:9}}")
        // Math 5/4 and english 4/3 give 9 answered and 7 correct, so 7·100/9 shows as 77; the
        // other subject's 9 are not counted.
        assertTrue(t, "答了 9 题（答对 7 题）" in t && "|77|" in t && "需多巩固" in t && "Q2" in t && "Q3" !in t)
        assertTrue(report("{math:{total:5,correct:4}}").contains("掌握优良"))
    }

    @Test
    fun apiErrorTextAndEmptyBody() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { x ->
            val (code, body) = mapOf("/a" to (500 to "<html>"), "/b" to (409 to """{"error":"已注册"}"""))[x.requestURI.path] ?: (204 to "")
            // A length of -1 sends no body, as a 204 needs.
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        try {
            Store.server = "http://127.0.0.1:" + http.address.port
            fun error(path: String) = runCatching { Api.req("GET", path) }.exceptionOrNull()?.message
            // A body that is not JSON yields a generic text holding the status code.
            assertEquals("服务器返回 500", error("/a"))
            assertEquals("已注册", error("/b"))
            // An empty 204 body still yields an empty JSONObject rather than an error.
            assertEquals(0, Api.req("POST", "/c", JSONObject()).length())
        } finally { http.stop(0) }
    }

    @Test
    fun familyTokenClearsRefCodeAndServerIsTrimmed() {
        Store.refCode = "abc234"
        Store.familyToken = "t1"
        // Setting a family token clears the stored referral code.
        assertEquals("", Store.refCode)
        Store.server = " http://127.0.0.1:1/ "
        // Both the spaces and the trailing slash are trimmed.
        assertEquals("http://127.0.0.1:1", Store.server)
    }

    @Test
    fun briefDropsBlankAndStackLinesAndCaps() {
        // Tab-indented "at" lines, blank lines and "... 2 more" are dropped; the rest are joined
        // with " / ".
        assertEquals("Error: x / Caused by: y", Provisioner.brief("Error: x\n\tat a.b(C.java)\n\n... 2 more\nCaused by: y\n"))
        assertEquals("b".repeat(170), Provisioner.brief("b".repeat(170) + "\nc"))
        // Longer text is cut to 200 characters plus an ellipsis.
        assertEquals("b".repeat(200) + "…", Provisioner.brief("b".repeat(300)))
    }

    @Test
    fun swipeDeleteRemovesRowAndItsDivider() {
        val f = Form(a)
        a.setContentView(f.root)
        val group = f.group()
        val rows = listOf("A", "B", "C").map { TextView(a).apply { text = it; f.into(group) { view(this@apply) } } }
        fun delete(row: TextView) {
            // The confirm callback runs done at once, so the delete completes without a server.
            Swipe.attach(row, "删除设备", "确定删除？") { done -> done.run() }
            // The delete button is found from the row's grandparent, the container Swipe wraps
            // around the row.
            Stubs.tap((row.parent.parent as View), "删除")
            (Stubs.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        delete(rows[0])
        delete(rows[2])
        assertEquals(listOf("B"), Stubs.texts(group))
        // One child left means the dividers next to A and C went with them.
        assertEquals(1, group.childCount)
    }

    @Test
    fun flowLayoutWrapsRows() {
        val fl = FlowLayout(a, 10, 8)
        for (w in listOf(150, 40, 40, 40)) fl.addView(object : View(a) { override fun onMeasure(ws: Int, hs: Int) = setMeasuredDimension(w, 30) })
        fl.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        fl.layout(0, 0, 100, fl.measuredHeight)
        assertEquals(106, fl.measuredHeight)
        // Traced: the 150-wide child fills row 0 alone; rows start at 30+8 = 38 and 76, so items
        // sit 10 apart across and rows 8 apart; height 106 = 3·30 + 2·8.
        assertEquals(listOf(0 to 0, 0 to 38, 50 to 38, 0 to 76), (0..3).map { fl.getChildAt(it).run { left to top } })
    }

    @Test
    fun pinHashesSaltThenPin() {
        // Fixes the hash of a known salt and PIN, so any change to the input order or encoding
        // fails here.
        assertEquals("f09a011d73b0715139f6967ac02f5e1f0453e4dcfc5a7f4f27dc9a2b380b2322", Pin.hash("ab", "1234"))
        val (salt, hash) = Pin.make("1234")
        assertEquals(hash, Pin.hash(salt, "1234"))
        assertTrue(salt.matches(Regex("[0-9a-f]{16}")))
        // Each make draws a new salt.
        assertNotEquals(salt, Pin.make("1234").first)
    }
}
