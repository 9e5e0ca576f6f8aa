/*
 * Shows the family's membership status and the plans fetched from the server, then lets a parent
 * buy a plan by scanning a payment QR code. loadStatus rebuilds the body container from the
 * subscription response, and buildPlan adds one card for each plan present. Each card's button
 * calls buy, which creates an order and opens showPayDialog. The dialog polls the order status on
 * the main-thread handler every three seconds until the order is paid, the dialog is dismissed,
 * the code expires or the activity ends, all coordinated through the shared polling flag. A
 * successful payment calls loadStatus again to refresh the page.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** 会员订阅：按套餐下单，弹窗显示二维码扫码支付 */
class SubscriptionActivity : Activity() {

    private lateinit var f: Form
    private lateinit var body: LinearLayout
    private val h = Handler(Looper.getMainLooper())
    /**
     * Shared stop signal for the status-poll chain; it is cleared by the dialog's dismiss
     * listener, by expiry, by a paid result and by onDestroy.
     */
    private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a server connection and a family there is nothing to subscribe to, so the screen
        // closes before any layout is built.
        if (Store.offline || !Store.hasFamily) {
            toast("请先连接服务器并创建/加入家庭")
            finish(); return
        }
        f = Form(this)
        setContentView(f.root)
        f.title("控屏博士 · 会员订阅")
        f.hint("一次性购买，不自动续费。到期前会提醒。")
        body = f.box()
        loadStatus()
    }

    /**
     * Clearing the flag and every pending handler message keeps a queued poll from running against
     * a destroyed activity.
     */
    override fun onDestroy() { super.onDestroy(); polling = false; h.removeCallbacksAndMessages(null) }

    fun loadStatus() {
        bg({ Api.req("GET", "/api/family/subscription") }) { j ->
            body.removeAllViews()
            val active = j.optBoolean("active")
            val exp = j.optLong("expiresAt", 0)
            val trials = j.optInt("quizTrialsLeft", 0)
            val freeTotal = j.optInt("freeQuizTrials", 10)
            val payEnabled = j.optBoolean("payEnabled", false)
            f.into(body) {
                into(card()) {
                    section("会员状态")
                    if (active) {
                        text("会员有效", 18f, true, Theme.SUCCESS)
                        // An expiry more than 50 years away is shown as lifetime rather than as a
                        // date; 50×365 days is about 1.58×10^12 ms, which stays in Long because
                        // the product starts with 50L.
                        val forever = exp > System.currentTimeMillis() + 50L * 365 * 24 * 3600 * 1000
                        text(if (forever) "终身会员 · 永久有效" else "到期 ${fmtDate(exp)}",
                            14f, color = Theme.MUTED)
                    } else {
                        text("未开通会员", 18f, true)
                        text(if (trials > 0)
                            "免费体验：孩子还能免费答题 $trials 次（共 $freeTotal 次）"
                        else "免费体验已用完，孩子设备已暂停弹题；开通后马上恢复",
                            14f, color = if (trials > 0) Theme.MUTED else Theme.DANGER)
                    }
                }
            }
            // When payment is disabled only the status card is shown, and no plans or
            // auto-purchase follow.
            if (!payEnabled) {
                f.into(body) { text("支付暂未开通，请稍后再试。", 14f, color = Theme.MUTED) }
                return@bg
            }
            val plans = j.optJSONObject("plans") ?: JSONObject()
            f.into(body) { section("选择套餐") }
            // Plans render in a fixed month, year, life order, and buildPlan skips any key missing
            // from the response.
            buildPlan(plans.optJSONObject("month"), "month")
            buildPlan(plans.optJSONObject("year"), "year")
            buildPlan(plans.optJSONObject("life"), "life")
            // 启动时指定了套餐则直接下单
            val defaultPlan = intent.getStringExtra("plan")
            if (defaultPlan != null) {
                // Removing the extra makes the auto-purchase happen once, so the loadStatus run
                // after a successful payment finds no plan and opens no second dialog.
                intent.removeExtra("plan")
                val planObj = plans.optJSONObject(defaultPlan)
                // An unknown plan key is ignored and the page just shows the plan list.
                if (planObj != null) {
                    buy(defaultPlan, planObj.optString("name"), fmtYuan(planObj.optInt("amount")))
                }
            }
            f.into(body) { text("由 样例公司 收款。一次性购买，不自动续费，到期前会提醒。",
                12f, color = Theme.FAINT) }
        }
    }

    fun buildPlan(p: JSONObject?, key: String) {
        if (p == null) return
        // Amounts are integers in fen and are formatted to yuan by fmtYuan.
        val amount = p.optInt("amount")
        val amountY = fmtYuan(amount)
        val name = p.optString("name")
        val days = p.optInt("days")
        f.into(body) {
            into(card()) {
                text(name, 17f, true)
                text("¥$amountY", 26f, true, Theme.PRIMARY)
                val orig = p.optInt("orig")  // orig 为原价
                // The promo label and the struck-through original price show only when orig
                // exceeds amount, so a missing orig (read as 0) hides them.
                if (orig > amount) {
                    text("${p.optString("promo", "优惠")}价", 13f, true, Theme.PRIMARY)
                    val strike = text("原价 ¥${fmtYuan(orig)}", 13f, color = Theme.FAINT)
                    strike.paintFlags = strike.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                }
                text(if (p.optBoolean("lifetime")) "终身有效 · 一次性购买，不再续费" else "$days 天 · 一次性购买，不自动续费",
                    13f, color = Theme.MUTED)
                button("立即开通 ¥$amountY") { buy(key, name, amountY) }
            }
        }
    }

    fun buy(key: String, name: String, amountY: String) {
        bg({ try { Api.req("POST", "/api/pay/create", JSONObject().put("plan", key)) } catch (e: Exception) { throw RuntimeException(e) } }) { j ->
            val codeUrl = j.optString("codeUrl")
            val outTradeNo = j.optString("outTradeNo")
            // The QR payload and the order number used for polling must both be non-empty before a
            // dialog opens.
            if (codeUrl.isEmpty() || outTradeNo.isEmpty()) { toast("下单失败，请重试"); return@bg }
            showPayDialog(codeUrl, outTradeNo, name, amountY)
        }
    }

    // 弹窗里显示二维码，用手机微信扫码支付；轮询订单状态，付完自动开通并关闭弹窗。
    fun showPayDialog(codeUrl: String, outTradeNo: String, name: String, amountY: String) {
        val pad = f.dp(16)
        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
        }
        val img = android.widget.ImageView(this)
        img.setImageBitmap(QrGen.bitmap(codeUrl, 640))
        box.addView(img, android.widget.LinearLayout.LayoutParams(f.dp(240), f.dp(240)))
        val tip = android.widget.TextView(this)
        tip.text = "微信扫码支付 ¥$amountY\n由 样例公司 收款 · 支付后自动开通"
        tip.setTextColor(Theme.MUTED)
        tip.textSize = 14f
        tip.gravity = Gravity.CENTER
        tip.setPadding(0, pad, 0, 0)
        box.addView(tip)

        val dlg = AlertDialog.Builder(this).setTitle(name).setView(box)
            .setNegativeButton("关闭", null).create()
        // The close button has no handler of its own, and closing the dialog any way fires this
        // listener, which stops polling.
        dlg.setOnDismissListener { polling = false }
        dlg.show()

        polling = true
        // Ten minutes is 600,000 ms; at one poll every 3,000 ms that allows about 200 status
        // checks before the code is shown as expired.
        val deadline = System.currentTimeMillis() + 10 * 60 * 1000L
        // Declared lateinit so the Runnable can re-post itself by reference.
        lateinit var tick: Runnable
        tick = Runnable {
            // Each tick checks the flag first, so a dismissed dialog or a finishing activity ends
            // the chain even if a post was already queued.
            if (!polling || isFinishing) return@Runnable
            if (System.currentTimeMillis() > deadline) {
                tip.text = "二维码已过期，请关闭后重试"
                polling = false
                return@Runnable
            }
            // Both the second lambda and the result handler re-post the tick only while polling,
            // so the chain continues whichever of them runs.
            bg({ Api.req("GET", "/api/pay/status?outTradeNo=$outTradeNo") }, { if (polling) h.postDelayed(tick, 3000) }) { s ->
                if (s.optBoolean("paid", false)) {
                    polling = false
                    dlg.dismiss()
                    toast("开通成功！")
                    loadStatus()
                } else if (polling) h.postDelayed(tick, 3000)
            }
        }
        // The first check waits three seconds after the dialog appears.
        h.postDelayed(tick, 3000)
    }

    /**
     * A non-positive timestamp renders as a dash, and any other as year-month-day in the device's
     * default time zone.
     */
    fun fmtDate(ms: Long): String =
        if (ms <= 0) "—" else SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms))

    /**
     * Converts fen to yuan text: 1000 gives 10.0, which equals its whole part, so "10"; 990 gives
     * "9.9" and 1999 gives "19.99", with at most two decimals and no trailing zeros.
     */
    fun fmtYuan(fen: Int): String {
        val y = fen / 100.0
        return if (y == y.toLong().toDouble()) y.toLong().toString()
        else DecimalFormat("0.##").format(y)
    }
}
