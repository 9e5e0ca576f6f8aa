package cc.galvevo.quiz.parent

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** 一台孩子设备：状态与权限、远程命令、弹题设置与每日时段。 */
class DeviceActivity : Activity() {
    private lateinit var f: Form
    private lateinit var body: LinearLayout
    private lateinit var id: String

    override fun onCreate(st: Bundle?) {
        super.onCreate(st)
        id = intent.getStringExtra("id") ?: ""
        f = Form(this)
        setContentView(f.root)
        body = f.box()
        bg({ Api.req("GET", "/api/family/devices/$id").getJSONObject("device") }) { d -> render(d) }
    }

    private fun render(d: JSONObject) {
        val name = d.optString("name")
        f.title(name)
        val cfg = d.optJSONObject("config") ?: JSONObject()
        // 每项改动都写回 cfg 后整份提交；按提交时的内容取副本，后台线程不读正在改的对象。
        val save = Runnable {
            val b = JSONObject().put("config", JSONObject(cfg.toString()))
            bg({ Api.req("POST", "/api/family/devices/$id/config", b) }) {}
        }
        val miss = PermAlert.missing(d)
        f.into(body) {
            into(card()) {
                deviceHead(name, d.optString("model"), d.optBoolean("online"), d.optBoolean("tv"))
                // 设备还没上报过权限状态时不显示芯片（PermAlert.missing 此时也为空）。
                if (d.optJSONObject("status")?.has("accessibility") == true)
                    statusChips(PermAlert.PERMS.map { it.name to (it !in miss) })
                if (miss.isNotEmpty())
                    view(quiet("${miss.size} 项权限没打开，查看怎么开", Theme.DANGER) {
                        PermAlert.show(this@DeviceActivity, d, miss)
                    }, 10)
            }
            button("立即弹题") { cmd("quiz", "已通知孩子设备马上弹题") }
            button("允许卸载", false) { cmd("allowUninstall", "已允许卸载，孩子设备联网后即可卸载控屏博士") }
            section("弹题设置")
            into(card()) {
                gradePicker("年级", "按这个年级出题", cfg.optInt("grade", 1)) { cfg.put("grade", it); save.run() }
                stepper("弹题间隔", "孩子每看这么久弹一次题", cfg.optInt("intervalMin", 30), 5, 120, "分钟", null,
                    { cfg.put("intervalMin", it); save.run() }) { v, up -> if (up) v + 5 else v - 5 }
                val subs = cfg.optJSONArray("subjects") ?: JSONArray()
                chips("科目", null, SUBJECTS, (0 until subs.length()).map { subs.optString(it) }) {
                    cfg.put("subjects", JSONArray(it)); save.run()
                }
                switchRow("开启弹题", "关闭后孩子设备不再弹题", cfg.optBoolean("enabled", true)) {
                    cfg.put("enabled", it); save.run()
                }
            }
            into(card()) { SlotsUi.add(this@DeviceActivity, f, cfg, save) }
        }
    }

    private fun cmd(c: String, ok: String) {
        bg({ Api.req("POST", "/api/family/devices/$id/command", JSONObject().put("cmd", c)) }, CmdErrorHandler(this)) {
            toast(ok)
        }
    }
}
