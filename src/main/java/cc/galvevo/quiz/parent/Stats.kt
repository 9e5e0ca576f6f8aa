package cc.galvevo.quiz.parent

import android.view.Gravity
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Rebuilds box from a stats JSON as a learning report. A null stats shows only a loading card.
 * Otherwise per-subject correct and total counts are summed over SUBJECTS, followed by an optional
 * seven-day summary line. An empty-state card ends the report when nothing was answered. Otherwise
 * an overall accuracy card, per-subject progress bars and up to recentLimit recent answer rows
 * follow. Blocks are added through Form's into, card and group helpers, so they appear in the
 * order these calls run.
 */
internal fun Form.statsReport(box: LinearLayout, stats: JSONObject?, recentLimit: Int) {
    // Clearing first makes repeated calls replace the previous report instead of appending below
    // it.
    box.removeAllViews()
    into(box) {
        if (stats == null) {
            into(card()) { text("加载答题记录中…", 12.5f, false, Theme.MUTED) }
            return@into
        }
        val subs = stats.optJSONObject("subjects") ?: JSONObject()
        var tot = 0
        var tok = 0
        val rows = ArrayList<Array<Any>>()
        // Only ids listed in SUBJECTS with a total above zero count, and other ids in the JSON are
        // ignored. Each row holds id, name, correct and total in that order, and the progress call
        // below casts them back by index.
        for ((id, name) in SUBJECTS) {
            val s = subs.optJSONObject(id) ?: continue
            val t = s.optInt("total")
            val c = s.optInt("correct")
            if (t > 0) {
                rows.add(arrayOf(id, name, c, t))
                tot += t
                tok += c
            }
        }
        // 近7日
        if (stats.has("timeouts7d")) {
            text(
                "近 7 天：答了 $tot 题（答对 $tok 题）；弹出后没人答、超时自动放行 ${stats.optInt("timeouts7d")} 次。今天：答了 ${stats.optInt("answersToday")} 题，超时放行 ${stats.optInt("timeoutsToday")} 次。",
                12.5f, false, Theme.MUTED
            )
        }
        // Returning here also keeps tot from being zero in the division below.
        if (tot == 0) {
            into(card()) { text("近 7 天内暂无答题记录，设备触发答题后将在此展示全面学情报告。", 12.5f, false, Theme.MUTED) }
            return@into
        }
        // Integer division truncates. For example, 7 of 9 gives 77, below 80, so the warning
        // colour and label are used, while 8 of 10 gives exactly 80 and counts as good.
        val totalPct = tok * 100 / tot
        val masteryColor = if (totalPct >= 80) Theme.SUCCESS else Theme.WARN
        val masteryBg = if (totalPct >= 80) Theme.SUCCESS_BG else Theme.WARN_BG
        val masteryLabel = if (totalPct >= 80) "掌握优良" else "需多巩固"

        into(card()) {
            val row = LinearLayout(col.context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            val left = LinearLayout(col.context)
            left.orientation = LinearLayout.VERTICAL
            val title = tv("综合考核正确率", 12.5f, Theme.MUTED)
            title.typeface = Theme.MEDIUM
            left.addView(title)
            val numRow = LinearLayout(col.context)
            numRow.orientation = LinearLayout.HORIZONTAL
            numRow.gravity = Gravity.BOTTOM
            val num = tv("$totalPct", 32f, Theme.TEXT, true)
            num.includeFontPadding = false
            numRow.addView(num)
            numRow.addView(tv(" %", 16f, Theme.MUTED, true))
            left.addView(
                numRow,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4) }
            )
            left.addView(
                tv("累计考核 $tot 题 · 正确 $tok 题", 12f, Theme.FAINT),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4) }
            )
            // Zero width with weight 1 lets the left column take all free space, which pushes the
            // badge to the right edge.
            row.addView(left, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val label = badge(masteryLabel, masteryColor, masteryBg)
            label.textSize = 13f
            label.setPadding(dp(10), dp(4), dp(10), dp(4))
            row.addView(label)
            view(row)
        }

        // 各科柱状条
        section("各学科掌握度")
        into(group()) {
            for (r in rows) progress(r[1] as String, r[2] as Int, r[3] as Int, r[0] as String)
        }

        // 最近作答明细
        val recent = stats.optJSONArray("recent") ?: JSONArray()
        if (recent.length() > 0) {
            val df = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
            section("最近作答明细与错题巩固")
            into(group()) {
                // The count is capped at recentLimit. A zero or negative limit still shows the
                // section heading but adds no rows.
                for (i in 0 until minOf(recent.length(), recentLimit)) {
                    // A non-object entry makes getJSONObject throw, and rethrowing it unchecked
                    // stops the rest of the report from being built.
                    val it = try {
                        recent.getJSONObject(i)
                    } catch (e: JSONException) {
                        throw RuntimeException(e)
                    }
                    answerRow(
                        it.optBoolean("correct"),
                        it.optString("q"),
                        SUBJECTS[it.optString("subject")] ?: "",
                        df.format(Date(it.optLong("ts"))),
                        it.optString("picked")
                    )
                }
            }
        }
    }
}
