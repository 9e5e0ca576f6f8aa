/*
 * Builds a referral poster bitmap on a canvas and writes it to the cache directory. It then offers
 * the poster through a dialog whose buttons send it to fixed share targets, to the system chooser
 * or to the media store. open may first fetch a referral code on a background thread. site reads
 * Store.refCode on every access, so a fetched code ends up in the poster's QR link. show calls
 * poster once and hands the same File to every button; send falls back to chooser on failure, and
 * save falls back to chooser when the gallery write does not happen. The drawing helpers share one
 * Paint and undo the style, cap and shadow changes they make.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.concurrent.thread

/** 家长端分享：把推荐海报（带邀请码二维码）+ 推荐文案发给微信好友/朋友圈/QQ，或保存到相册。 */
object Share {
    // 邀请码格式：6 位小写字母或数字 2-9
    private val REF = Regex("^[a-z2-9]{6}$")

    /**
     * Link used without a code; site appends the r parameter only when the stored code matches
     * REF, so a missing or malformed code leaves this link unchanged.
     */
    private const val SITE_BASE = "https://share.kids-quiz.example/?f=parent_share"
    // 有合法邀请码时以参数 r 带入链接
    private val site get() = if (REF.matches(Store.refCode)) "$SITE_BASE&r=${Store.refCode}" else SITE_BASE

    /**
     * One text serves as the intent text, the extra description field and the clipboard content,
     * so every share path carries the same wording.
     */
    private const val TEXT = "推荐一个管孩子看电视/平板的好工具「控屏博士」：看一会儿就弹一道题，答对了接着看，答错多答一题。从幼儿园看图听题到初中全学科，家长手机随时远程设置。不用拔电源吵架，孩子自觉配合。扫码即可免费体验！装好后你也能推荐给别的家长：每推荐成功 1 户送 1 年会员，推荐多户累加多年。"

    /** 打开分享面板；还没有邀请码、已有家庭且在线时，先在后台领取邀请码再显示，让海报二维码带上邀请码。 */
    fun open(a: Activity) {
        // Fetch only when the code is not yet valid, a family exists and the app is online;
        // otherwise show at once with whatever code is stored.
        if (!REF.matches(Store.refCode) && Store.hasFamily && !Store.offline) {
            Toast.makeText(a, "正在生成海报…", Toast.LENGTH_SHORT).show()
            // The request runs off the main thread, and the dialog is built back on the UI thread
            // through runOnUiThread.
            thread {
                // The returned string is stored as is; if it fails REF, site simply omits it.
                // Exceptions from the request are swallowed and leave the stored code as it was.
                runCatching { Store.refCode = Api.req("GET", "/api/family/share").optString("code") } // 领取失败也能分享（不带邀请码的二维码）
                // The activity may have closed while the request ran, so no dialog is shown on a
                // finishing or destroyed activity.
                a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) show(a) }
            }
        } else show(a)
    }

    /**
     * Any exception while drawing or writing the poster becomes null, so the dialog is never shown
     * without an image file.
     */
    fun show(a: Activity) {
        val img = runCatching { poster(a) }.getOrNull()
        if (img == null) { Toast.makeText(a, "海报生成失败，稍后再试", Toast.LENGTH_SHORT).show(); return }
        // Sizes below are in dp times density, e.g. 16 dp becomes 48 px at density 3.
        val d = a.resources.displayMetrics.density
        val wrap = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding((16 * d).toInt(), (16 * d).toInt(), (16 * d).toInt(), 0)
        }
        wrap.addView(ImageView(a).apply {
            // The preview decodes the saved PNG from disk; the view is 220 dp wide, and
            // adjustViewBounds derives the height from the poster's aspect ratio.
            setImageBitmap(BitmapFactory.decodeFile(img.path))
            adjustViewBounds = true
        }, LinearLayout.LayoutParams((220 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        // 说明：发出去的是上面的海报，介绍文字已复制到剪贴板
        wrap.addView(TextView(a).apply {
            text = "把控屏博士推荐给其他家长（发的是上面这张海报，配一段介绍文字，已帮你复制）"
            textSize = 13f
            setTextColor(Theme.MUTED)
            gravity = Gravity.CENTER
            setPadding(0, (8 * d).toInt(), 0, (8 * d).toInt())
        })
        // 推荐奖励说明，进度在「我的 → 我推荐的家庭」查看
        wrap.addView(TextView(a).apply {
            text = "🎁 每推荐成功 1 户送你 1 年会员，推荐多户累加多年\n推荐成功 = 对方用你的海报 / 链接装好、绑定孩子设备并开始答题\n进度在「我的 → 我推荐的家庭」查看"
            textSize = 13f
            setTextColor(Theme.PRIMARY_DK)
            gravity = Gravity.CENTER
            setPadding((8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
            background = GradientDrawable().apply { setColor(Theme.PRIMARY_BG); cornerRadius = 10 * d }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.bottomMargin = (8 * d).toInt()
        })

        // Declared before the buttons so their click handlers can dismiss the dialog, which is
        // assigned only after the builder's show returns.
        var dlg: AlertDialog? = null
        fun btn(label: String, go: () -> Unit) = TextView(a).apply {
            text = label; textSize = 14.5f; setTextColor(Theme.PRIMARY); gravity = Gravity.CENTER
            background = GradientDrawable().apply { setColor(Theme.PRIMARY_BG); cornerRadius = 12 * d }
            setPadding((10 * d).toInt(), (10 * d).toInt(), (10 * d).toInt(), (10 * d).toInt())
            // The dialog is dismissed first, then the action runs, so the target app or chooser
            // opens with the dialog already closed.
            setOnClickListener { dlg?.dismiss(); go() }
        }
        // 三列等宽按钮，四周留间距
        fun cell() = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0; (4 * d).toInt().let { setMargins(it, it, it, it) } }

        // Four targets plus save and more make six cells in three columns, i.e. two full rows;
        // weight 1 with width 0 in cell gives each column an equal share of the width.
        val grid = GridLayout(a).apply { columnCount = 3 }
        (TARGETS.map { t -> t.label to { send(a, img, t) } } + listOf("保存图片" to { save(a, img) }, "更多…" to { chooser(a, img) }))
            .forEach { (label, go) -> grid.addView(btn(label, go), cell()) }
        wrap.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // ScrollView 包一层，小屏手机也能完整显示
        dlg = AlertDialog.Builder(a).setTitle("分享控屏博士").setView(scroll(a, wrap))
            .setNegativeButton("关闭", null).show()
    }

    private fun scroll(a: Activity, c: View) = ScrollView(a).apply { addView(c) }

    /**
     * label is the button text; pkg restricts the intent to one app, and cls, when present, names
     * an exact activity inside it.
     */
    class Target(val label: String, val pkg: String, val cls: String?)
    // 分享目标：有 cls 时指定组件，否则只限定包名
    private val TARGETS = listOf(
        Target("微信好友", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"),
        Target("朋友圈", "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"),
        Target("QQ 好友", "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"),
        Target("QQ 空间", "com.qzone", null)
    )

    /** 图文意图：FileProvider 图片 + 推荐文案（不同 app 以 text 或说明文字带入）。 */
    private fun intent(a: Activity, img: File) = Intent(Intent.ACTION_SEND).apply {
        /**
         * Matches the PNG format that poster writes.
         */
        type = "image/png"
        /**
         * The image goes out as a ShareProvider content URI rather than a file path; the read
         * grant flag below lets the receiving app open it.
         */
        putExtra(Intent.EXTRA_STREAM, ShareProvider.uri(a, img))
        putExtra(Intent.EXTRA_TEXT, TEXT)
        putExtra("Kdescription", TEXT)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // 把推荐文案放进剪贴板；失败不影响分享
    private fun copyText(a: Activity) { runCatching { (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("控屏博士", TEXT)) } }

    /** 直接拉起目标 app 的分享页（指定组件或包名）；失败时弹 toast 并改用系统分享面板。 */
    fun send(a: Activity, img: File, t: Target) {
        // The text is copied first so it is available for pasting even if the target ignores the
        // text extras.
        copyText(a)
        val i = intent(a, img)
        // With cls the explicit component skips resolution; without it only the package is set and
        // the system picks a matching activity there, as for the fourth target.
        if (t.cls != null) i.component = ComponentName(t.pkg, t.cls) else i.`package` = t.pkg
        try {
            a.startActivity(i)
            Toast.makeText(a, "介绍文字已复制，需要时长按粘贴", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any exception type lands here; only a missing activity gets the not-found prefix,
            // and the chooser fallback runs in every case.
            val hint = if (e is ActivityNotFoundException) "没找到${t.label}，" else ""
            Toast.makeText(a, hint + "请在下面选要分享到的 App", Toast.LENGTH_SHORT).show()
            chooser(a, img)
        }
    }

    /** 系统分享面板（用户选 app，带文案）；打不开时静默忽略。 */
    fun chooser(a: Activity, img: File) {
        copyText(a)
        // A chooser that cannot start is swallowed without a message, so this fallback never
        // throws back into send or save.
        runCatching { a.startActivity(Intent.createChooser(intent(a, img), "分享控屏博士")) }
    }

    /** 保存海报到相册（Android 10+ 用 MediaStore 直存；更低版本或失败时退回系统分享面板）。 */
    fun save(a: Activity, img: File) {
        val ok = runCatching {
            // Inserting with RELATIVE_PATH needs API 29; below that, ok is false and the chooser
            // fallback runs instead.
            if (Build.VERSION.SDK_INT >= 29) {
                val cv = ContentValues().apply {
                    // The millisecond timestamp keeps repeated saves from clashing on the same
                    // name in the album folder.
                    put(MediaStore.Images.Media.DISPLAY_NAME, "控屏博士_${System.currentTimeMillis()}.png")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/控屏博士")
                }
                // A null URI or stream becomes an exception through !!, which runCatching turns
                // into false.
                val uri = a.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
                // Both streams are closed by use; the cached PNG bytes are copied unchanged.
                a.contentResolver.openOutputStream(uri)!!.use { out -> img.inputStream().use { it.copyTo(out) } }
                true
            } else false
        }.getOrDefault(false)
        if (ok) {
            // Set only after a successful gallery write; the fallback path leaves it untouched.
            Store.screenUnlocked = true
            Toast.makeText(a, "已保存到相册「控屏博士」，可以发朋友圈了", Toast.LENGTH_LONG).show()
        }
        else { Toast.makeText(a, "这台手机不能直接保存，请在分享面板里选「保存」", Toast.LENGTH_SHORT).show(); chooser(a, img) }
    }

    /** 用代码画推荐海报（1080×1710，按 720×1140 的逻辑尺寸放大 1.5 倍绘制），存到缓存目录。 */
    private fun poster(a: Activity): File {
        // Output pixel size; drawing below uses 720x1140 logical units, and the 1.5 scale maps
        // logical 720 to 1080 and 1140 to 1710.
        val W = 1080f; val H = 1710f
        val bmp = Bitmap.createBitmap(W.toInt(), H.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).also { it.scale(1.5f, 1.5f) }   // 画布逻辑 720x1140，1.5 倍渲染
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
        // decodeResource can return null; drawLogo then returns early, and the QR badge below also
        // checks for null.
        val logo = BitmapFactory.decodeResource(a.resources, R.drawable.poster_logo)

        // 1) 背景渐变 + 装饰光晕
        p.shader = LinearGradient(0f, 0f, 0f, 1140f, 0xFFDFF7EC.toInt(), 0xFFF6FFF9.toInt(), Shader.TileMode.CLAMP)
        // The shader is cleared after the background so the later solid fills are not painted with
        // the gradient.
        c.drawRect(0f, 0f, 720f, 1140f, p); p.shader = null
        p.style = Paint.Style.FILL
        p.color = 0x99B9EFD4.toInt(); c.drawCircle(90f, 250f, 150f, p)
        p.color = 0xB3FFE7A3.toInt(); c.drawCircle(650f, 90f, 120f, p)
        p.color = 0x80B9EFD4.toInt(); c.drawCircle(640f, 760f, 90f, p)

        // 2) Logo + 品牌名 + 标题
        fill(p, c, 40f, 40f, 52f, 52f, 13f, Color.WHITE)
        drawLogo(logo, c, p, 43f, 43f, 46f, 11f)
        text(tp, c, "控屏博士", 104f, 76f, 25f, Theme.PRIMARY_DK, true)
        // Centered text is anchored at x 360, half the 720 logical width; y values are baselines.
        text(tp, c, "看一会儿，答道题", 360f, 178f, 60f, 0xFF103B2A.toInt(), true, Paint.Align.CENTER)
        fill(p, c, 210f, 204f, 300f, 76f, 38f, Theme.PRIMARY)
        text(tp, c, "再接着看", 360f, 258f, 46f, Color.WHITE, true, Paint.Align.CENTER)
        // Chips 96 wide at a 106 step sit at x 120, 226 and 332 with 10-unit gaps; each label is
        // centered at dx + 48.
        arrayOf("电视", "平板", "手机").forEachIndexed { i, dv -> val dx = 120f + i * 106f
            fill(p, c, dx, 300f, 96f, 40f, 20f, Color.WHITE)
            stroke(p, c, dx, 300f, 96f, 40f, 20f, Theme.PRIMARY, 2f)
            text(tp, c, dv, dx + 48f, 328f, 21f, Theme.PRIMARY_DK, true, Paint.Align.CENTER) }
        text(tp, c, "三端都能用", 444f, 329f, 24f, 0xFF103B2A.toInt(), true)

        // 3) 示例题卡：读题喇叭 + 题目气泡 + 四个选项（正确项打勾高亮）
        fill(p, c, 60f, 366f, 600f, 320f, 32f, Color.WHITE, 0x290E7A4B)
        // The speaker's 48-unit box at 106,412 centers on this circle at 130,436.
        p.color = Theme.PRIMARY; c.drawCircle(130f, 436f, 40f, p)
        speaker(c, p, 106f, 412f, 48f, Color.WHITE)
        p.color = Theme.PRIMARY_BG
        // This small triangle reaches from the bubble's left edge at 186 toward the speaker
        // circle, forming the bubble's tail.
        c.drawPath(Path().apply { moveTo(168f, 436f); lineTo(190f, 422f); lineTo(190f, 450f); close() }, p)
        fill(p, c, 186f, 400f, 412f, 72f, 22f, Theme.PRIMARY_BG)
        // 每题：读题文字、题面、四个选项、正确项下标
        val q = arrayOf(
            arrayOf("猜谜语：红红脸，圆又圆，咬一口，脆又甜", "猜猜它是什么水果？", "🍌 香蕉", "🍎 苹果", "🍇 葡萄", "🍉 西瓜", "1"),
            arrayOf("一只青蛙四条腿，两只青蛙几条腿？", "🐸 🐸 一共几条腿？", "4 条", "6 条", "8 条", "10 条", "2"),
            arrayOf("小猫钓了三条鱼，又钓了两条，一共几条？", "🐟🐟🐟 + 🐟🐟 = ?", "4 条", "5 条", "6 条", "3 条", "1"),
            arrayOf("彩虹姐姐有几种颜色呀？", "🌈 彩虹有几种颜色？", "5 种", "6 种", "7 种", "8 种", "2"),
            arrayOf("一个人靠在大树旁，是什么字？", "人 + 木 = ?", "林", "体", "休", "本", "2"),
            arrayOf("它们三个比一比，谁最重呀？", "🐭 🐱 🐘 谁最重？", "🐭 老鼠", "🐱 小猫", "一样重", "🐘 大象", "3"),
            arrayOf("什么东西越洗越脏呀？", "脑筋急转弯：越洗越脏", "🧦 袜子", "💧 水", "\uD83C\uDF7D 盘子", "👕 衣服", "1")
        )[3]
        // Entry 3 is the rainbow question; its last field 2 makes option index 2 (the third) the
        // answer that gets the check mark and the primary fill.
        val ans = q[6].toInt()
        text(tp, c, q[0], 204f, 444f, 19f, Theme.PRIMARY_DK, true)
        text(tp, c, q[1], 360f, 550f, 38f, 0xFF103B2A.toInt(), true, Paint.Align.CENTER)
        val opts = arrayOf(q[2], q[3], q[4], q[5])
        opts[ans] = opts[ans] + " ✓"
        // Options 128 wide at a 140 step start at x 84, so the last ends at 84 + 420 + 128 = 632,
        // inside the card's 60 to 660 span.
        repeat(4) { i -> val ox = 84f + i * 140f
            fill(p, c, ox, 596f, 128f, 62f, 31f, if (i == ans) Theme.PRIMARY else 0xFFF1F5F3.toInt())
            text(tp, c, opts[i], ox + 64f, 635f, 22f, if (i == ans) Color.WHITE else 0xFF3B5D4E.toInt(), true, Paint.Align.CENTER) }

        // 4) 四个卖点卡片
        val pts = arrayOf("到点弹题，答对再看", "语音读题，不识字也行", "幼儿园到初中 9 科", "家长手机远程管控")
        // Parity picks the column (60 or 370) and i < 2 the row (720 or 792), giving a two-by-two
        // grid; only card 1 gets the speaker, the others a check circle.
        repeat(4) { i -> val px = if (i % 2 == 0) 60f else 370f; val py = if (i < 2) 720f else 792f
            fill(p, c, px, py, 290f, 60f, 18f, Color.WHITE)
            if (i == 1) speaker(c, p, px + 18f, py + 17f, 26f, Theme.PRIMARY)
            else { p.color = Theme.PRIMARY; c.drawCircle(px + 31f, py + 30f, 12f, p)
                   text(tp, c, "✓", px + 31f, py + 36f, 16f, Color.WHITE, true, Paint.Align.CENTER) }
            text(tp, c, pts[i], px + 54f, py + 38f, 20f, 0xFF103B2A.toInt(), true) }

        // 5) 底部二维码条（深色）
        val qy = 886f; val qh = 196f
        // The dark bar spans y 886 to 1082; the white QR square inside is qh - 24 = 172 units
        // wide, inset 12 from the bar's top.
        fill(p, c, 60f, qy, 600f, qh, 28f, 0xFF103B2A.toInt())
        fill(p, c, 78f, qy + 12f, qh - 24f, qh - 24f, 10f, Color.WHITE)
        // The code is generated from the current site value, so it carries the referral only if
        // Store.refCode passes REF now. The 160-unit target rect (240 output pixels) sits 6 units
        // inside the white square.
        c.drawBitmap(QrGen.bitmap(site, 588), null, RectF(84f, qy + 18f, 244f, qy + 178f), p)
        // The 40-unit tile spans 144 to 184, centered at 164 like the QR rect, and carries a
        // 34-unit logo; it is skipped when the logo did not decode.
        if (logo != null) { fill(p, c, 78f + 66f, qy + 78f, 40f, 40f, 8f, Color.WHITE); drawLogo(logo, c, p, 78f + 69f, qy + 81f, 34f, 6f) }
        text(tp, c, "扫码免费试用", 276f, qy + 58f, 30f, Color.WHITE, true)
        text(tp, c, "3 分钟装好 · 无广告 · 防卸载", 276f, qy + 92f, 18f, 0xFFB9EFD4.toInt())
        fill(p, c, 78f + 190f, qy + 110f, 376f, 46f, 23f, 0xFFFFD25E.toInt())
        text(tp, c, "🎁 推荐成功 1 户 送 1 年会员", 78f + 208f, qy + 141f, 21f, 0xFF103B2A.toInt(), true)
        text(tp, c, "推荐多户累加多年 · share.kids-quiz.example", 78f + 198f, qy + 180f, 14f, 0xFFFFE7A3.toInt())

        text(tp, c, "控屏博士 · 让孩子健康用屏", 360f, qy + qh + 36f, 14f, 0xFF7FA090.toInt(), align = Paint.Align.CENTER)

        // The mkdirs result is ignored; if the directory is missing, opening the stream throws and
        // show reports the failure toast.
        val dir = File(a.cacheDir, "share").apply { mkdirs() }
        // The fixed name means each call overwrites the previous poster, and all buttons of one
        // dialog share this file.
        val out = File(dir, "poster.png")
        // PNG is lossless, so the quality argument of 100 does not change the output.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    // ---- 画布原语 ----
    private fun text(tp: TextPaint, c: Canvas, s: String, x: Float, y: Float, size: Float,
                     color: Int, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT) {
        // Every call sets size, color, alignment and typeface, so nothing carries over between
        // texts that share this TextPaint.
        tp.textSize = size; tp.color = color; tp.textAlign = align
        tp.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        c.drawText(s, x, y, tp)
    }

    /**
     * A shadow of 0 means none; a nonzero color adds a blurred layer offset 8 down, cleared
     * afterwards so only this shape gets it.
     */
    private fun fill(p: Paint, c: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, color: Int, shadow: Int = 0) {
        p.style = Paint.Style.FILL; p.shader = null; p.color = color
        if (shadow != 0) p.setShadowLayer(20f, 0f, 8f, shadow)
        c.drawRoundRect(RectF(x, y, x + w, y + h), r, r, p)
        p.clearShadowLayer()
    }

    private fun stroke(p: Paint, c: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, color: Int, width: Float) {
        // Style goes back to FILL afterwards, because callers such as the drawCircle calls set
        // only the color before drawing.
        p.style = Paint.Style.STROKE; p.shader = null; p.color = color; p.strokeWidth = width
        c.drawRoundRect(RectF(x, y, x + w, y + h), r, r, p)
        p.style = Paint.Style.FILL
    }

    /** 扬声器图标：24 视口路径缩放到 box；颜色由调用方传。 */
    private fun speaker(c: Canvas, p: Paint, x: Float, y: Float, box: Float, color: Int) {
        // k maps the 24-unit icon grid onto box (box 48 gives k = 2), and cx, cy is the grid
        // center.
        val k = box / 24f; val cx = x + 12 * k; val cy = y + 12 * k
        p.shader = null; p.style = Paint.Style.FILL; p.color = color
        c.drawPath(Path().apply {
            moveTo(x + 3 * k, y + 9 * k); lineTo(x + 7 * k, y + 9 * k)
            lineTo(cx, y + 4 * k); lineTo(cx, y + 20 * k)
            lineTo(x + 7 * k, y + 15 * k); lineTo(x + 3 * k, y + 15 * k); close()
        }, p)
        // Two 100-degree arcs from -50 to 50 degrees, centered on the rightward axis at radii 4.5
        // and 8.5 grid units, form the sound waves.
        p.style = Paint.Style.STROKE; p.strokeWidth = 2 * k; p.strokeCap = Paint.Cap.ROUND
        c.drawArc(RectF(cx - 4.5f * k, cy - 4.5f * k, cx + 4.5f * k, cy + 4.5f * k), -50f, 100f, false, p)
        c.drawArc(RectF(cx - 8.5f * k, cy - 8.5f * k, cx + 8.5f * k, cy + 8.5f * k), -50f, 100f, false, p)
        // Cap and style are restored so later fills on the shared paint are unaffected.
        p.strokeCap = Paint.Cap.BUTT; p.style = Paint.Style.FILL
    }

    private fun drawLogo(logo: Bitmap?, c: Canvas, p: Paint, x: Float, y: Float, size: Float, radius: Float) {
        logo ?: return
        // Clipping between save and restore rounds the logo's corners without affecting later
        // drawing.
        c.save()
        c.clipPath(Path().apply { addRoundRect(RectF(x, y, x + size, y + size), radius, radius, Path.Direction.CW) })
        c.drawBitmap(logo, null, RectF(x, y, x + size, y + size), p)
        c.restore()
    }
}
