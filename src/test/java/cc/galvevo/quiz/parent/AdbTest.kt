package cc.galvevo.quiz.parent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdbTest {
    @Test
    fun shellDropsEndMarkerAndInstallFallsBackToPmBelowApi24() {
        val d = Stubs.device("--sdk", "23")
        try {
            val adb = Adb.get(RuntimeEnvironment.getApplication())
            assertTrue(adb.pair("127.0.0.1", d.pair, d.code) && adb.connectTo("127.0.0.1", d.connect))
            assertEquals("23", adb.sh("getprop ro.build.version.sdk"))
            assertEquals("Success", adb.install(ByteArray(150_000)))
        } finally { d.process.destroy() }
    }
}
