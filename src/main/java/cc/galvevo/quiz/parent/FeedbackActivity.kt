package cc.galvevo.quiz.parent

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 意见反馈：家长的留言和团队的回复，以及发新留言。 */
class FeedbackActivity : Activity() {
    private lateinit var f: Form
    private lateinit var body: LinearLayout
    private lateinit var input: EditText

    override fun onCreate(st: Bundle?) {
        super.onCreate(st)
        // The thread belongs to a family on the server. Without a connection or a family, the
        // screen closes at once.
        if (Store.offline || !Store.hasFamily) { toast("请先连接服务器并创建/加入家庭"); finish(); return }
        f = Form(this)
        setContentView(f.root)
        f.title("意见反馈")
        f.hint("使用中遇到问题或有建议，写在下面发给我们，回复会出现在这里并通知你。")
        body = f.box()
        input = f.field("写下你的问题或建议").apply { isSingleLine = false; minLines = 3 }
        f.view(input, 12)
        f.button("发送") { send() }
        load()
    }

    private fun load() {
        bg({ Api.req("GET", "/api/family/feedback") }) { r -> render(r.optJSONArray("messages") ?: JSONArray()) }
    }

    private fun render(list: JSONArray) {
        // Reading the thread sets the server's unread count to 0, so the tab badge goes too.
        Form.navBadgeCount = 0
        // Each render rebuilds from scratch, so a reload after sending doesn't stack messages.
        body.removeAllViews()
        f.into(body) {
            if (list.length() == 0) into(card()) {
                text("还没有留言。", 13f, color = Theme.MUTED)
            }
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            for (i in 0 until list.length()) {
                val m = list.optJSONObject(i) ?: continue
                val mine = m.optBoolean("mine")
                into(card()) {
                    // ts is epoch milliseconds.
                    text((if (mine) "我" else "客服回复") + " · " + sdf.format(Date(m.optLong("ts"))),
                        12.5f, true, if (mine) Theme.MUTED else Theme.PRIMARY)
                    text(m.optString("text"))
                }
            }
        }
    }

    private fun send() {
        val t = input.text.toString().trim()
        if (t.isEmpty()) { toast("请先写下反馈内容"); return }
        bg({ Api.req("POST", "/api/family/feedback", JSONObject().put("text", t)) }) {
            input.setText("")
            toast("已发送，我们会尽快回复")
            load()
        }
    }
}
