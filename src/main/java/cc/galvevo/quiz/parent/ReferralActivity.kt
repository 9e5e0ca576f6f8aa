/*
 * Shows the parent's referral reward and each referred family's progress. onCreate closes the
 * screen with a toast when Store is offline or has no family. Otherwise it builds a Form with a
 * title, a hint, a body box and a poster button, then calls load, which hands the
 * /api/family/referrals request to bg with render as the callback. render rebuilds the body from
 * the returned JSON.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ReferralActivity : Activity() {
    private lateinit var f: Form
    private var body: LinearLayout? = null

    override fun onCreate(st: Bundle?) {
        super.onCreate(st)
        if (Store.offline || !Store.hasFamily) { toast("请先连接服务器并创建/加入家庭"); finish(); return }
        f = Form(this, false)
        setContentView(f.root)
        f.title("我推荐的家庭")
        f.hint("推荐成功 1 户送你 1 年会员，推荐多户累加多年。")
        body = f.box()
        f.button("生成推荐海报，发给更多家长", true) { Share.open(this) }
        load()
    }

    /**
     * Reloads only once body has children, that is after a render has filled it, so the first
     * onResume right after onCreate does not send a second request.
     */
    override fun onResume() { super.onResume(); if (body != null && body!!.childCount > 0) load() }

    private fun load() {
        bg({ Api.req("GET", "/api/family/referrals") }) { r -> render(r) }
    }

    private fun render(r: JSONObject) {
        // Clearing first makes a reload replace the cards instead of appending to them.
        body!!.removeAllViews()
        val rewarded = r.optInt("rewarded")
        val invited = r.optInt("invited")
        val list = r.optJSONArray("list") ?: JSONArray()

        f.into(body!!) {
            into(card()) {
                section("奖励")
                // One success is worth one year, so the same count fills both numbers, e.g.
                // rewarded 3 gives 3 households and 3 years.
                text("已推荐成功 $rewarded 户 · 累计获得 $rewarded 年会员", 17f, true, Theme.PRIMARY)
                text("共有 $invited 户家庭通过你的推荐加入", 13f, color = Theme.MUTED)
                text(
                    r.optString("rewardRule", "推荐的家长装好控屏博士、绑定孩子设备并且孩子开始答题，就算推荐成功：每成功 1 户送你 1 年会员，推荐多户累加多年。"),
                    12.5f, color = Theme.MUTED
                )
            }
            section("推荐的家庭")
            // With an empty list, only this placeholder card appears under the section.
            if (list.length() == 0) into(card()) {
                text("还没有家庭通过你的推荐加入。点下面的按钮生成海报，发给微信好友或朋友圈。", 13f, color = Theme.MUTED)
            }
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            for (i in 0 until list.length()) {
                // Entries that are not objects are skipped; missing fields fall back to optX
                // defaults, so a missing joinedAt prints the 1970 epoch date.
                val it = list.optJSONObject(i) ?: continue
                into(card()) {
                    text("第 ${it.optInt("no")} 位家长 · ${sdf.format(Date(it.optLong("joinedAt")))} 加入", 15f, true, Theme.TEXT)
                    text(
                        "${step(it.optBoolean("bound"))} 绑定孩子设备    ${step(it.optBoolean("answered"))} 孩子开始答题    ${step(it.optBoolean("rewarded"))} 奖励 1 年",
                        13f, color = Theme.MUTED
                    )
                    // The status colour follows the rewarded flag, not the status text.
                    text(it.optString("status"), 13f, true, if (it.optBoolean("rewarded")) Theme.SUCCESS else Theme.WARN)
                }
            }
            footnote("为保护隐私，这里只显示进度，不显示对方的手机号、设备等信息。")
        }
    }

    /**
     * step turns a progress flag into a ticked or an empty box.
     */
    companion object { private fun step(ok: Boolean) = if (ok) "✅" else "⬜" }
}
