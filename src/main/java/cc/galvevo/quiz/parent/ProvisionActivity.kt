package cc.galvevo.quiz.parent

import android.app.Activity
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText

class ProvisionActivity : Activity() {
    val h = Handler(Looper.getMainLooper())
    val resolveQueue = ArrayList<NsdServiceInfo>()
    var resolving = false
    @Volatile var pairing = false
    @Volatile var paired = false
    val tlsPorts = HashMap<String, Int>()
    lateinit var connPort: EditText
    lateinit var goBtn: Button
    val logBuf = StringBuilder()

    fun resolveNext() {}
    fun addFound(si: NsdServiceInfo) {}
    fun probe(ip: String, port: Int?) {}
    fun autoGo() {}
    fun waitTlsPort(ip: String, ms: Long): Int? = null
    fun log(s: String) {}
    fun report(step: String, ok: Boolean) {}
}
