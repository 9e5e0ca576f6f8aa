package cc.galvevo.quiz.parent

/**
 * Every failure, including a missing port, ends up logged; report() is always sent with the
 * outcome.
 */
internal class ProvisionPairTask(private val activity: ProvisionActivity, private val ip: String, private val port: Int?, private val code: String) : () -> Unit {
    override fun invoke() {
        with(activity) {
            val r = runCatching {
                // 任何失败都包成带排查提示的异常
                try {
                    probe(ip, port)
                    Adb.reset()
                    // A null port throws here and is wrapped below with the same hint as a failed
                    // connection.
                    Adb.get(activity).pair(ip, port!!, code)
                } catch (e: Throwable) {
                    throw RuntimeException("连不上 $ip:$port。请核对 IP 和配对端口（平板“使用配对码配对设备”弹窗里显示的那个，弹窗关掉就失效），并确认手机和设备在同一个 Wi-Fi", e)
                }
            }
            // Cleared before handling the result, whether pairing worked or not.
            pairing = false
            // Only an explicit true counts; a false result without an exception shows the
            // wrong-or-expired code message.
            val ok = r.getOrNull() == true
            if (ok) {
                paired = true
                // A connection port already seen for this IP skips the 12000 wait below.
                val auto = tlsPorts[ip]
                if (auto != null) {
                    h.post {
                        connPort.setText(auto.toString())
                        autoGo()
                    }
                    log("✓ 配对成功，已自动填好连接端口 $auto，直接点“${goBtn.text}”")
                } else {
                    log("✓ 配对成功，正在查找平板的连接端口 …")
                    val p = waitTlsPort(ip, 12000)
                    if (p != null) {
                        h.post {
                            connPort.setText(p.toString())
                            autoGo()
                        }
                        log("✓ 配对成功，已自动填好连接端口 $p，直接点“${goBtn.text}”")
                    } else {
                        // No port found within the wait, so the field is cleared and focused for
                        // manual entry.
                        h.post { connPort.setText(""); connPort.requestFocus() }
                        log("✓ 配对成功。接着填“连接端口”：看平板“无线调试”页上“IP 地址和端口”冒号后面的数字（不是配对端口，也不是 5555），再点“${goBtn.text}”")
                    }
                }
            } else {
                val msg = r.exceptionOrNull()?.message ?: "配对码错误或已过期"
                log("✗ 配对失败：$msg")
            }
            r.exceptionOrNull()?.let { e ->
                synchronized(logBuf) { logBuf.append("  [${e::class.java.name}] ${e.cause ?: ""}\n") }
            }
            report("pair", ok)
        }
    }
}
