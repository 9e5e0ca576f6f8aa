/*
 * Renders the parent's bound child devices into a page: an empty-state card when there are none,
 * otherwise an optional horizontal chip bar for switching devices above a stats report. The
 * selected device id lives in activity.answerDev, which invoke, paint and load all share. invoke
 * first settles that selection, then paint builds the chips from it and load fetches stats for it.
 * A chip tap changes answerDev, repaints the bar and reloads the report in place.
 */
package cc.galvevo.quiz.parent

import android.graphics.Color
import android.graphics.Typeface
import org.json.JSONObject

internal class DeviceListRenderer(
    private val page: android.widget.LinearLayout,
    private val activity: MainActivity,
) : (List<JSONObject>) -> Unit {

    /**
     * The page is cleared on every call, so each new list replaces the previous content instead of
     * being appended to it.
     */
    override fun invoke(list: List<JSONObject>) {
        page.removeAllViews()
        if (list.isEmpty()) {
            activity.f.into(page) {
                into(card()) {
                    text("暂无绑定的孩子设备。", 12.5f, color = Theme.MUTED)
                }
            }
            return
        }
        // A previous selection is kept only while its id is still in the list; if that device
        // disappears, the first entry becomes selected.
        if (!(list.any { it.optString("id") == activity.answerDev })) {
            activity.answerDev = list[0].optString("id")
        }
        val report = activity.vbox()
        // The chip bar only appears with two or more devices; a single device gets the report
        // alone.
        if (list.size > 1) {
            val f = activity.f
            val tabBar = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                setPadding(f.dp(2), f.dp(2), f.dp(2), f.dp(4))
            }
            paint(tabBar, list, activity, report)
            val scroll = android.widget.HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                addView(tabBar)
            }
            page.addView(scroll, activity.lp(-1, -2))
        }
        page.addView(report, activity.lp(-1, -2))
        // load must come after the selection check above, because it reads answerDev and returns
        // early when it is null.
        load(activity, report)
    }

    // the device id is captured so a response arriving after the parent
    // switched devices is dropped instead of painting over the new report
    private fun load(mainActivity: MainActivity, report: android.widget.LinearLayout) {
        val dev = mainActivity.answerDev ?: return
        // The report is drawn once with no data while the request runs, and the success callback
        // redraws it with the response.
        mainActivity.f.statsReport(report, null, 12)
        // On failure the report is replaced by a card showing the error message, or a generic
        // failure text when the message is null.
        mainActivity.bg({ Api.req("GET", "/api/family/devices/$dev/stats") }, { e ->
            if (dev != mainActivity.answerDev) return@bg
            report.removeAllViews()
            mainActivity.f.into(report) {
                into(card()) { text(e.message ?: "加载失败", 12.5f, color = Theme.MUTED) }
            }
        }) { v ->
            if (dev == mainActivity.answerDev) mainActivity.f.statsReport(report, v, 12)
        }
    }

    // one chip per device; tapping an unselected chip selects it and reloads the report
    private fun paint(
        bar: android.widget.LinearLayout,
        list: List<JSONObject>,
        mainActivity: MainActivity,
        report: android.widget.LinearLayout,
    ) {
        // The whole bar is rebuilt on each selection so every chip's colours and font match the
        // new answerDev.
        bar.removeAllViews()
        list.forEachIndexed { i, d ->
            val id = d.optString("id")
            // sel is fixed when the chip is built, so tapping the already selected chip does
            // nothing until the next repaint.
            val sel = id == mainActivity.answerDev
            val chip = mainActivity.hbox()
            val form = mainActivity.f
            chip.background = form.ripple(
                if (sel) form.rounded(Theme.PRIMARY, 20) else form.rounded(Color.WHITE, 20, 1, Theme.BORDER)
            )
            chip.setPadding(form.dp(14), form.dp(6), form.dp(14), form.dp(6))
            chip.setOnClickListener {
                if (!sel) {
                    mainActivity.answerDev = id
                    paint(bar, list, mainActivity, report)
                    load(mainActivity, report)
                }
            }
            chip.addView(form.icon(if (mainActivity.isTv(d)) R.drawable.ic_tv else R.drawable.ic_tablet,
                if (sel) Color.WHITE else Theme.MUTED, 14),
                mainActivity.lp(form.dp(14), form.dp(14)).apply { marginEnd = form.dp(6) })
            chip.addView(form.tv(d.optString("name"), 13f, if (sel) Color.WHITE else Theme.MUTED).apply {
                typeface = if (sel) Typeface.DEFAULT_BOLD else Theme.MEDIUM; setSingleLine(true)
            })
            // Only chips after the first get a start margin, so the row has no leading gap.
            bar.addView(chip, mainActivity.lp(-2, -2).apply { if (i > 0) marginStart = form.dp(8) })
        }
    }
}
