package cc.galvevo.quiz.parent

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun resumedActivitySaysHelloWithoutFamily() {
        val seen = Collections.synchronizedList(ArrayList<String>())
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { x ->
            seen += x.requestMethod + " " + x.requestURI.path + " " + String(x.requestBody.readBytes())
            x.sendResponseHeaders(200, 2); x.responseBody.use { it.write("{}".toByteArray()) }
        }
        http.start()
        try {
            Store.server = "http://127.0.0.1:" + http.address.port
            Robolectric.buildActivity(MainActivity::class.java).setup()
            Stubs.waitFor("the hello") { """POST /api/hello {"kind":"parent"}""" in seen }
        } finally { http.stop(0) }
    }

    @Test
    fun subjectsComeFromTheServersCachedListElseBuiltIn() {
        assertEquals("语文,数学,英语,科学,历史,百科,自然", SUBJECTS.values.joinToString(","))
        Store.server = Stubs.server
        refreshSubjects()
        assertEquals("地理", SUBJECTS["geography"])
    }
}
