/*
 * Checks that the application class is App with Conscrypt first among the security providers, that
 * the launcher intent opens MainActivity, and that MainActivity reaches its home page with the
 * shared server.
 */
package cc.galvevo.quiz.parent

import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensHomePageAfterAppStarted() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertEquals("Conscrypt", Security.getProviders()[0].name)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The home page waits on the server, so the app is pointed at the shared one first.
        Store.server = Stubs.server
        val a = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        Stubs.waitFor("the home page") { "创建家庭" in Stubs.texts(a) }
    }
}
