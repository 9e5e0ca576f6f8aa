/*
 * Builds Android settings-style screens in code, keeping the views on one Activity. The
 * constructor colors the system bars white and builds a white top bar with an optional back row.
 * It places that bar above a scrolling vertical column inside root, which the caller sets as the
 * page content. Most builder methods create a view and pass it to add(), which attaches it to the
 * current container cur. into() temporarily redirects cur, so calls made inside its block land in
 * a card(), group() or box(). Picker methods keep their selection in local variables captured by
 * click listeners and return a getter lambda that reads the live value, while the afterSection
 * flag links section() to the next shell() so a card right under a heading gets no top gap.
 */
package cc.galvevo.quiz.parent

import android.annotation.SuppressLint
import android.app.Activity
import android.app.TimePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * 表单 DSL。所有内容都聚到 root 里，调用方再把 root 设为页面内容，保证背景铺满屏幕。
 */
@SuppressLint("SetTextI18n")
class Form(private val activity: Activity, back: Boolean = activity !is MainActivity) {

    /**
     * The outermost content container and the starting value of cur, so every view added without
     * into() ends up here. It is the only child of scroll, which lets long pages scroll inside the
     * area below the top bar.
     */
    val col = LinearLayout(activity).apply {
        // 容器左右 16dp、底部 28dp 内边距，不带顶部间距。
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(28))
    }
    /**
     * isFillViewport stretches col to at least the visible height, and the scroll view paints
     * Theme.BG, so a short page still shows the page color down to the bottom edge.
     */
    val scroll = ScrollView(activity).apply { setBackgroundColor(Theme.BG); isFillViewport = true; addView(col) }

    /** 顶栏居中标题。 */
    private val titleTv = TextView(activity).apply {
        // Kept to a single line with an end ellipsis, so a long title is cut inside the slot left
        // between the 84dp side margins that topBar gives it.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f); setTextColor(Theme.TEXT); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so col, scroll and
     * titleTv already exist here, while topBar and root are built afterwards and can use them.
     */
    init {
        activity.window.statusBarColor = Color.WHITE
        activity.window.navigationBarColor = Color.WHITE
        // 白色系统栏配深色图标。
        activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // The framework action bar is hidden so that only topBar shows a title; actionBar is null
        // when the theme provides none, which the safe call allows for. A null activity title
        // becomes an empty string on the next line.
        activity.actionBar?.hide()
        titleTv.text = (activity.title ?: "").toString()
    }

    /** 顶部标题栏：标题左右各留 84dp 保持居中，可选返回按钮。 */
    val topBar: FrameLayout = FrameLayout(activity).apply {
        setBackgroundColor(Color.WHITE)
        // The title fills the whole bar with equal 84dp start and end margins, so its text stays
        // centered whether or not the back row is present.
        addView(titleTv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT).apply { marginStart = dp(84); marginEnd = dp(84) })
        // back defaults to true unless the activity is a MainActivity; the back row is pinned to
        // the start edge at full bar height, and tapping anywhere in it finishes the activity.
        if (back) {
            val backRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), 0, dp(12), 0)
                addView(icon(R.drawable.ic_chevron_left, Theme.PRIMARY, 20))
                addView(tv("返回", 15f, Theme.PRIMARY).apply { typeface = Theme.MEDIUM })
                // 整行可点。
                isClickable = true; isFocusable = true
                setOnClickListener { activity.finish() }
            }
            addView(backRow, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START))
        }
        // 顶栏底部细分隔线。
        addView(View(activity).apply { setBackgroundColor(0x14000000) },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM))
    }
    /**
     * Must be declared after topBar and scroll. The bar gets a fixed 48dp height, and scroll gets
     * height 0 with weight 1, so it takes all the remaining height and only the content area
     * scrolls.
     */
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(Theme.BG)
        addView(topBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)))
        addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * The LinearLayout that add(), shell(), box(), divider() and the other builders attach to. It
     * changes only inside into() and always starts at col.
     */
    private var cur: LinearLayout = col
    /** 刚加完分组卡标题，下一张卡片不再重复顶部间距，避免标题与卡片之间出现大段空白。 */
    private var afterSection = false

    /**
     * Converts dp to pixels and truncates toward zero. For example, at density 2.75, dp(16) gives
     * 44.0 → 44 and dp(13) gives 35.75 → 35, while dp(0) is always 0.
     */
    fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()

    /** 圆角矩形。stroke 可选描边，用于区分白底与页面底的层级。 */
    fun rounded(
        color: Int,
        radius: Int,
        stroke: Int = 0,
        strokeColor: Int = 0
    ): GradientDrawable = GradientDrawable().apply {
        // radius is given in dp and converted here, so the same number gives the same visual
        // rounding on every screen density.
        cornerRadius = dp(radius).toFloat()
        setColor(color)
        // A stroke width of 0 (the default) adds no border, and strokeColor is then ignored.
        if (stroke > 0) setStroke(dp(stroke), strokeColor)
    }

    /** 圆角渐变矩形。 */
    fun gradient(
        from: Int,
        to: Int,
        radius: Int,
        strokeColor: Int = 0
    ): GradientDrawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(from, to)).apply {
        cornerRadius = dp(radius).toFloat()
        // The border width is fixed at 1dp, and it is drawn only when strokeColor is not zero, so
        // the fully transparent value 0 means no border.
        if (strokeColor != 0) setStroke(dp(1), strokeColor)
    }

    /** 给任意背景包一层波纹，作为按钮/卡片的点击反馈。 */
    fun ripple(content: Drawable, rip: Int = 0x14000000): RippleDrawable =
        RippleDrawable(ColorStateList.valueOf(rip), content, null)

    /**
     * 给视图加 Android 原生阴影并按圆角裁切。
     */
    fun elevate(v: View, radius: Int, elev: Int) {
        // The outline is computed from the view's current width and height each time it is
        // requested, so it follows later size changes; the elevation shadow is cast from this
        // rounded shape.
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dp(radius).toFloat())
            }
        }
        // Clipping to the outline also keeps child views and the background from drawing past the
        // rounded corners.
        v.clipToOutline = true
        v.elevation = dp(elev).toFloat()
    }

    /** 创建文本视图。 */
    fun tv(t: CharSequence, sp: Float, color: Int, bold: Boolean = false): TextView = TextView(activity).apply {
        text = t; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** 创建着色后的矢量图标。res 为 drawable 资源 id。 */
    fun icon(res: Int, color: Int, sizeDp: Int): ImageView = ImageView(activity).apply {
        // mutate() gives this image its own drawable state, so setTint does not recolor other
        // users of the same resource drawable. The !! throws if the resource cannot be loaded.
        setImageDrawable(activity.getDrawable(res)!!.mutate().apply { setTint(color) })
        // LinearLayout params are set here because most callers add the icon to a LinearLayout;
        // parents of another type, such as the FrameLayout in iconTile, pass their own params
        // instead.
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    }

    /**
     * 圈起来的矢量图标（图标徽标/磁贴）。版式与配色跟随调用方。
     * bg 既可是纯色也可是渐变矩形。
     */
    fun iconTile(res: Int, sizeDp: Int, iconDp: Int, fg: Int, bg: Drawable): FrameLayout =
        FrameLayout(activity).apply {
            // bg fills the whole sizeDp square, and the icon is drawn at iconDp in its center. For
            // example, deviceHead uses a 44dp tile holding a 24dp icon.
            background = bg
            addView(icon(res, fg, iconDp),
                    FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER))
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        }

    /** 把内部添加临时指到 parent（嵌套布局用），完成后恢复到外层。 */
    fun into(parent: LinearLayout, block: Form.() -> Unit) {
        // prev is a local copy, so nested into() calls unwind in reverse order. Calls made inside
        // block go to parent, and later calls go back to the outer container once block returns.
        val prev = cur; cur = parent; block(); cur = prev
    }

    /** 把视图挂到当前容器；一体卡内自动加分隔线与内边距。 */
    private fun add(v: View, top: Int = 0) {
        // 卡片一体容器：自动在项目间画分隔线，项目间不留缝。
        if (cur.tag == TAG_GROUP) {
            // Inside a group() every item after the first gets a 1px divider, inset 16dp from the
            // start, placed before it. Each item is then wrapped in a FrameLayout padded 16dp on
            // the sides and 13dp on the top and bottom. In this branch the top argument is ignored
            // and afterSection is left as it was.
            if (cur.childCount > 0) cur.addView(View(activity).apply { setBackgroundColor(Theme.BORDER_LT) },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
                        marginStart = dp(16)
                    })
            cur.addView(FrameLayout(activity).apply {
                setPadding(dp(16), dp(13), dp(16), dp(13))
                addView(v, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            return
        }
        // 卡片的第一项不留顶距。
        val t = if (cur.tag == TAG_CARD && cur.childCount == 0) 0 else top
        // Outside a group, each view is stretched to the container width with its natural height,
        // and the top margin t is given in dp.
        cur.addView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(t) })
        // Clearing the flag here means only a shell() created immediately after section() loses
        // its gap; any other item added in between brings back the normal 12dp.
        afterSection = false
    }

    /** 白色卡片：圆角 16 + 极细描边 + 原生阴影，浮在页面底色上。 */
    private fun shell(pad: Int, tagName: String): LinearLayout = LinearLayout(activity).apply {
        // A card draws its own rounded white background with a 1dp border, plus a 1dp native
        // shadow clipped to the same 16dp corners.
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, 16, 1, Theme.BORDER)
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        elevate(this, 16, 1)
        // The top margin is 12dp normally and 0 directly after a section heading placed outside a
        // card, so the heading sits close to its card.
        val t = if (afterSection) 0 else 12
        // The shell is attached to the current container as soon as it is created. Callers fill it
        // by passing the returned layout to into().
        cur.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(t) })
        afterSection = false
        // The tag is what add() compares against TAG_CARD and TAG_GROUP to choose the card or
        // group behavior; box() leaves the tag unset, so the plain rules apply inside it.
        tag = tagName
    }

    /** 白色卡片（内边距 16）。 */
    fun card(): LinearLayout = shell(16, TAG_CARD)
    /** 一体分组卡：项目间用内缩分隔线，无内边距、无项目间缝隙。 */
    fun group(): LinearLayout = shell(0, TAG_GROUP)

    /** 无边框容器（用于无卡片的设置页）。 */
    fun box(): LinearLayout = LinearLayout(activity).apply {
        // Unlike a card, a box has no background, padding, top margin or tag, so it only groups
        // views for into(); it still clears afterSection.
        orientation = LinearLayout.VERTICAL
        cur.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        afterSection = false
    }

    /** 标题会显示在顶栏居中。 */
    fun title(t: String): TextView = titleTv.apply { text = t }
    /**
     * A 13sp muted paragraph with 3dp extra line spacing and a 4dp top margin, attached through
     * add().
     */
    fun hint(t: String): TextView = tv(t, 13f, Theme.MUTED).apply { setLineSpacing(dp(3).toFloat(), 1f); add(this, 4) }

    /** 段落文字；color 可外传，方便在 hero 渐变上用白色体系。 */
    fun text(t: CharSequence, sp: Float = 15f, bold: Boolean = false, color: Int = Theme.TEXT): TextView =
        tv(t, sp, color, bold).apply { setLineSpacing(dp(2).toFloat(), 1f); add(this, 4) }

    /**
     * 分组标题。不在卡片内时，下一张卡片不再加顶距。
     */
    fun section(t: String): TextView = tv(t, 12.5f, Theme.MUTED, bold = true).apply {
        // The padding is 4dp on each side and 8dp below, which separates the heading text from the
        // item that follows it.
        setPadding(dp(4), 0, dp(4), dp(8))
        // Read before add(), because a heading inside a card must not suppress the gap of the next
        // card.
        val tight = cur.tag == TAG_CARD   // 卡片内的分组
        add(this, 14)
        // Set after add(), because add() itself clears the flag; in the reverse order the flag
        // would be cleared at once.
        if (!tight) afterSection = true
    }
    /**
     * Centered small text whose spacing comes from its own 12dp/8dp padding, so it is added with a
     * 0 top margin.
     */
    fun footnote(t: String): TextView = tv(t, 12f, Theme.FAINT).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(8)); add(this, 0) }

    /** 标题 + 副标题纵向块（cell/switchRow/stepper 共用）。 */
    private fun titleBlock(title: CharSequence, sub: String?): LinearLayout =
        LinearLayout(activity).apply {
            // The subtitle is added only when sub is not null; an empty string still adds an empty
            // line with its 2dp top margin.
            orientation = LinearLayout.VERTICAL
            addView(tv(title, 15f, Theme.TEXT).apply { typeface = Theme.MEDIUM })
            if (sub != null) addView(tv(sub, 12.5f, Theme.MUTED).apply {
                setLineSpacing(dp(2).toFloat(), 1f)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
        }

    /** 页面标题块：标题 + 可选说明文字。 */
    fun header(t: String, sub: String? = null) {
        // Both lines go through add(), so inside a group() they become two separate padded items
        // with a divider between them.
        add(tv(t, 16f, Theme.TEXT, bold = true), 0)
        if (sub != null) add(tv(sub, 12.5f, Theme.MUTED), 2)
    }

    /** 分割线。 */
    fun divider() = cur.addView(View(activity).apply { setBackgroundColor(Theme.BORDER) },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
            // Attached straight to cur instead of through add(), so it gets no group wrapping and
            // leaves afterSection unchanged. It is 1px tall with 14dp above and 2dp below.
            topMargin = dp(14); bottomMargin = dp(2) })

    /**
     * 父端设置行：标题（+ 可选副标题）左，右侧元素右。
     * onClick 为空表示右侧自带可点元素（原生控件等），否则整行可点。
     */
    fun cell(
        title: CharSequence,
        desc: String? = null,
        right: View? = null,
        onClick: (() -> Unit)? = null
    ): LinearLayout {
        // The title block takes all spare width through weight 1 and keeps a 12dp gap, so the
        // right view sits at its natural size against the end edge.
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(titleBlock(title, desc), LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(12) })
            if (right != null) addView(right, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Without onClick the row itself is not clickable, and any interactive right view keeps
        // its own behavior. With onClick set, the listener also replaces any click listener the
        // right view already had.
        if (onClick != null) {
            row.setOnClickListener { onClick() }
            // 右侧控件（开关等）会拦截触摸，一并挂上让整行都可点。
            right?.setOnClickListener { onClick() }
        }
        // Attached with a 14dp top margin; the row is also returned so callers can change it
        // later.
        add(row, 14); return row
    }

    /**
     * Lets callers attach any custom view under the same card, group and margin rules as the
     * built-in items.
     */
    fun view(v: View, top: Int = 0) = add(v, top)

    /** 未挂载的表单输入框。 */
    fun field(
        hintText: String = "",
        value: String = "",
        number: Boolean = false,
        password: Boolean = false
    ): EditText = EditText(activity).apply {
        // value fills the field and hintText is the placeholder; the field has no label and is not
        // attached, so the caller places it.
        setText(value); this.hint = hintText
        setTextColor(Theme.TEXT); setHintTextColor(Theme.FAINT); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
        // 带色底 + 细边，可识别为输入框。
        background = rounded(Theme.INPUT_BG, 8, 1, Theme.BORDER)
        setPadding(dp(12), dp(10), dp(12), dp(10)); isSingleLine = true
        // 只有数字输入才带密码掩码。
        inputType = if (number && password) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else if (number) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
    }

    /**
     * An empty label skips the label line; the field is then attached with a 4dp top margin and no
     * placeholder.
     */
    fun input(label: String, value: String = "", number: Boolean = false, password: Boolean = false): EditText {
        if (label.isNotEmpty()) add(tv(label, 13f, Theme.MUTED), 10)
        return field("", value, number, password).also { add(it, 4) }
    }

    /**
     * Shared styling for button() and btn(). It sets the text size, a 46dp minimum height and the
     * padding, then picks a white-on-primary or a bordered white look.
     */
    private fun styleBtn(b: Button, filled: Boolean) {
        // Both TextView.setMinHeight and View.setMinimumHeight are set, so the theme's own minimum
        // height values do not set the button's height.
        b.isAllCaps = false; b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); b.minHeight = dp(46); b.minimumHeight = dp(46)
        // Removing the state list animator drops the default pressed elevation change, so these
        // flat backgrounds do not gain a shadow on touch.
        b.stateListAnimator = null
        b.setPadding(dp(12), dp(8), dp(12), dp(8))
        if (filled) {
            b.setTextColor(Color.WHITE); b.typeface = Typeface.DEFAULT_BOLD
            // The filled style uses a lighter ripple color than the default one, so the press
            // feedback shows on the primary background.
            b.background = ripple(rounded(Theme.PRIMARY, 12), 0x33FFFFFF)
        } else {
            b.setTextColor(Theme.TEXT); b.typeface = Theme.MEDIUM
            b.background = ripple(rounded(Color.WHITE, 12, 1, Theme.BORDER))
        }
    }

    /**
     * The attached form of btn(): it is filled by default and added with a 10dp top margin.
     */
    fun button(label: String, filled: Boolean = true, onClick: (View) -> Unit): Button =
        Button(activity).apply { text = label; styleBtn(this, filled); setOnClickListener(onClick); add(this, 10) }

    /** 不接布局的按钮，供 row 使用。 */
    fun btn(label: String, filled: Boolean = false, onClick: (View) -> Unit): Button =
        Button(activity).apply { text = label; styleBtn(this, filled); setOnClickListener(onClick) }

    /** 安静文字按钮（flat）。点开 onClick 可选。 */
    fun quiet(label: String, color: Int = Theme.MUTED, onClick: (() -> Unit)? = null): TextView =
        tv(label, 13.5f, color).apply {
            // The default muted color gives medium weight text; any other color switches to bold.
            // The view is never attached here, so the caller places it.
            typeface = if (color == Theme.MUTED) Theme.MEDIUM else Typeface.DEFAULT_BOLD
            background = ripple(rounded(Theme.CHIP_BG, 8))
            setPadding(dp(14), dp(8), dp(14), dp(8)); gravity = Gravity.CENTER
            if (onClick != null) setOnClickListener { onClick() }
        }

    /** 危险按钮。 */
    fun dangerBtn(label: String, onClick: (View) -> Unit): Button = Button(activity).apply {
        // Uses a 44dp minimum height and 14.5sp text instead of the 46dp and 15sp of styleBtn. It
        // is not attached; dangerButton below attaches it with a 10dp top margin.
        text = label; isAllCaps = false; setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f); minHeight = dp(44); minimumHeight = dp(44)
        stateListAnimator = null
        setTextColor(Theme.DANGER); typeface = Theme.MEDIUM
        background = ripple(rounded(Color.WHITE, 12, 1, Theme.DANGER_BORDER), 0x22DC2626)
        setOnClickListener(onClick)
    }
    fun dangerButton(label: String, onClick: (View) -> Unit): Button = dangerBtn(label, onClick).also { add(it, 10) }

    /** 横排等宽容器（按钮并排）。 */
    fun row(vararg views: View): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        // Each view is detached from its current parent first, because ViewGroup.addView throws if
        // the child already has one. This lets a view made by button() be moved into the row.
        // Every child gets weight 1 with a 10dp gap, so widths are equal.
        views.forEachIndexed { i, v ->
            (v.parent as? ViewGroup)?.removeView(v)
            addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (i > 0) marginStart = dp(10)
            })
        }
        // The row itself goes through add(), so inside a group it becomes one padded item.
        add(this, 10)
    }

    /**
     * Attached at once with an 8dp top margin; the initial state comes from on.
     */
    fun check(label: String, on: Boolean): CheckBox = CheckBox(activity).apply {
        text = label; isChecked = on; setTextColor(Theme.TEXT); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        buttonTintList = ColorStateList.valueOf(Theme.PRIMARY); setPadding(dp(6), dp(6), dp(6), dp(6))
        add(this, 8)
    }
    fun subjects(selected: Collection<String>): Map<String, CheckBox> {
        add(tv("科目", 13f, Theme.MUTED), 10)
        // One checkbox per SUBJECTS entry, keyed by its code and checked when the code is in
        // selected. Codes in selected that SUBJECTS lacks are ignored.
        val boxes = SUBJECTS.entries.associate { (code, name) ->
            code to CheckBox(activity).apply {
                text = name; isChecked = code in selected; setTextColor(Theme.TEXT); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                buttonTintList = ColorStateList.valueOf(Theme.PRIMARY)
            }
        }
        // The checkboxes are added to a single FlowLayout under the label, and the returned map
        // lets the caller read each subject's isChecked when saving.
        add(FlowLayout(activity, dp(4), dp(0)).apply { boxes.values.forEach { addView(it) } }, 4)
        return boxes
    }

    /** 小标签徽章。dot 为 true 时在文字前加一个圆点。 */
    fun badge(text: String, fg: Int, bg: Int, dot: Boolean = false): TextView =
        TextView(activity).apply {
            // With dot set, the text is prefixed with a bullet and a space, and the span over
            // index 0 until 1 shrinks only that bullet character to 60% size.
            this.text = if (dot) SpannableString("● $text").apply {
                setSpan(RelativeSizeSpan(0.6f), 0, 1, 0)
            } else text
            setTextColor(fg); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); typeface = Theme.MEDIUM
            background = rounded(bg, 6); setPadding(dp(8), dp(2), dp(8), dp(2)); gravity = Gravity.CENTER
        }

    /** 小标签徽章（同 badge，不带圆点）。 */
    fun pill(text: String, fg: Int, bg: Int): TextView = badge(text, fg, bg)

    /** 设备在线/离线徽章。 */
    fun onlineBadge(online: Boolean): TextView = if (online) badge("在线", Theme.SUCCESS, Theme.SUCCESS_BG, dot = true)
        else badge("离线", Theme.MUTED, Theme.CHIP_BG, dot = true)

    /** 步进器行：标题块左，「− 数值 +」右。返回取值器。 */
    fun stepper(
        title: String,
        sub: String?,
        value: Int,
        min: Int,
        max: Int,
        unit: String,
        show: ((Int) -> String)?,
        onChange: ((Int) -> Unit)?,
        next: (Int, Boolean) -> Int
    ): () -> Int {
        // The starting value is clamped into range, so a value of 15 with min 0 and max 10 starts
        // at 10.
        var v = value.coerceIn(min, max)
        // show, when given, formats the number itself; otherwise the number is followed by unit,
        // such as 10 and a unit text shown as one string.
        fun render(t: TextView) { t.text = show?.invoke(v) ?: "$v$unit" }
        fun bump(t: TextView, dir: Boolean) {
            // next receives the current value and the direction (false for −, true for +), and its
            // result is clamped. For example, with max 10 and v at 10, a + that returns 11 stays
            // 10, so the label redraws but onChange is not called.
            val old = v; v = next(v, dir).coerceIn(min, max); render(t)
            if (v != old) onChange?.invoke(v)
        }
        fun side(label: String, dir: Boolean, num: TextView) =
            tv(label, 16f, Theme.TEXT, bold = true).apply {
                // A transparent ColorDrawable is the ripple's content, so the side buttons show
                // only press feedback inside the bordered box.
                gravity = Gravity.CENTER; background = ripple(ColorDrawable(0))
                isClickable = true; isFocusable = true
                setOnClickListener { bump(num, dir) }
            }
        fun line() = View(activity).apply { setBackgroundColor(Theme.BORDER) }

        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(titleBlock(title, sub), LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(10) })
        }
        // A 62dp minimum width keeps the − and + buttons from shifting as the number of digits
        // changes.
        val num = tv("", 13.5f, Theme.TEXT, bold = true).apply { gravity = Gravity.CENTER; minWidth = dp(62) }
        val cell = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = rounded(Color.WHITE, 8, 1, Theme.BORDER)
            addView(side("−", false, num), LinearLayout.LayoutParams(dp(34), dp(32)))
            addView(line(), LinearLayout.LayoutParams(1, dp(32)))
            addView(num, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(line(), LinearLayout.LayoutParams(1, dp(32)))
            addView(side("+", true, num), LinearLayout.LayoutParams(dp(34), dp(32)))
        }
        row.addView(cell, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        // 初次渲染初值。
        render(num)
        // The whole row goes through add() with a 16dp top margin.
        add(row, 16)
        // The getter reads the captured v, so it returns the latest clamped value after any taps.
        return { v }
    }

    /**
     * 标题块（可空）在上、body 在下的纵向组合。
     */
    private fun stacked(title: String?, sub: String?, body: View, gap: Int = 10): LinearLayout =
        LinearLayout(activity).apply {
            // The gap above body applies only when there is a title block; with a null title, body
            // alone fills the layout.
            orientation = LinearLayout.VERTICAL
            if (title != null) addView(titleBlock(title, sub))
            addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { if (title != null) topMargin = dp(gap) })
        }

    /** 分段控件（2-3 项等宽）。返回取值器。 */
    fun segmented(
        title: String?,
        sub: String?,
        options: List<String>,
        selected: Int,
        onChange: ((Int) -> Unit)? = null
    ): () -> Int {
        // This local cur shadows the container field, so inside this method it means the selected
        // index, while add() still uses the field. options needs at least one entry, because
        // coerceIn(0, -1) throws; a selected value of 5 with three options becomes 2.
        var cur = selected.coerceIn(0, options.size - 1)
        val seg = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(Theme.CHIP_BG, 9, 1, 0x0A000000); setPadding(dp(3), dp(3), dp(3), dp(3))
        }
        val items = options.map { o ->
            tv(o, 13.5f, Theme.MUTED).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(7), 0, dp(7))
                isClickable = true; isFocusable = true
            }
        }
        // Restyles every item: the selected one gets a white rounded background, dark bold text
        // and 1dp elevation, and all others go back to muted text without a background.
        fun paint() = items.forEachIndexed { i, t ->
            val on = i == cur
            t.background = if (on) rounded(Color.WHITE, 7) else null
            t.setTextColor(if (on) Theme.TEXT else Theme.MUTED)
            t.typeface = if (on) Typeface.DEFAULT_BOLD else Theme.MEDIUM
            t.elevation = if (on) dp(1).toFloat() else 0f
        }
        // Tapping the item that is already selected does nothing, so onChange fires only on a real
        // change and receives the new index.
        items.forEachIndexed { i, t ->
            t.setOnClickListener { if (cur != i) { cur = i; paint(); onChange?.invoke(cur) } }
            seg.addView(t, LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { if (i > 0) marginStart = dp(2) })
        }
        // The first paint shows the initial selection before the control is attached.
        paint()
        add(stacked(title, sub, seg), 16)
        return { cur }
    }

    /**
     * Shared by gradePicker and chips: centered muted text with 4dp side padding and padV dp above
     * and below, ready for paintOption.
     */
    private fun optionCell(label: String, sp: Float, padV: Int): TextView =
        tv(label, sp, Theme.MUTED).apply {
            gravity = Gravity.CENTER; setPadding(dp(4), dp(padV), dp(4), dp(padV))
            isClickable = true; isFocusable = true
        }

    /**
     * The selected state gets a primary border and background with primary bold text; the
     * unselected state gets a white background, a plain border and muted medium text.
     */
    private fun paintOption(t: TextView, on: Boolean) {
        t.background = if (on) rounded(Theme.PRIMARY_BG, 8, 1, Theme.PRIMARY)
            else rounded(Color.WHITE, 8, 1, Theme.BORDER)
        t.setTextColor(if (on) Theme.PRIMARY else Theme.MUTED)
        t.typeface = if (on) Typeface.DEFAULT_BOLD else Theme.MEDIUM
    }

    /** 年级单选：学段分组小标题 + 紧凑 3 列格。 */
    fun gradePicker(title: String?, sub: String?, selected: Int, onChange: ((Int) -> Unit)? = null): () -> Int {
        // Each group pairs a stage label with (grade value, label) pairs; the values run
        // continuously from -2 to 9.
        val groups = listOf(
            "学前" to listOf(-2 to "小班", -1 to "中班", 0 to "大班"),
            "小学" to listOf(1 to "一年级", 2 to "二年级", 3 to "三年级",
                4 to "四年级", 5 to "五年级", 6 to "六年级"),
            "初中" to listOf(7 to "初一", 8 to "初二", 9 to "初三")
        )
        // Clamped to the lowest and highest grade values, so 12 becomes 9 and -5 becomes -2. This
        // local cur also shadows the container field.
        var cur = selected.coerceIn(-2, 9)
        val cells = ArrayList<Pair<Int, TextView>>()
        fun paint() = cells.forEach { (v, t) -> paintOption(t, v == cur) }
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Each group becomes one row: a 44dp label column, then a grid filling the rest that is
        // split into rows of three. The six primary grades give two rows, and the other two groups
        // give one row each; a 6dp gap separates grid rows and an 8dp gap separates groups.
        groups.forEachIndexed { gi, (tag, items) ->
            body.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(tv(tag, 12f, Theme.FAINT, bold = true),
                    LinearLayout.LayoutParams(dp(44), LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    items.chunked(3).forEachIndexed { ri, chunk ->
                        addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            chunk.forEachIndexed { ci, (v, label) ->
                                val t = optionCell(label, 13f, 7)
                                // Each view is recorded with its grade value, so paint() and the
                                // click listeners can compare against cur.
                                cells += v to t
                                addView(t, LinearLayout.LayoutParams(0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                                    .apply { if (ci > 0) marginStart = dp(6) })
                            }
                        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                            .apply { if (ri > 0) topMargin = dp(6) })
                    }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { if (gi > 0) topMargin = dp(8) })
        }
        // Listeners are attached after every cell exists, because each tap repaints all of them
        // through cells.
        cells.forEach { (v, t) ->
            t.setOnClickListener { if (cur != v) { cur = v; paint(); onChange?.invoke(cur) } }
        }
        paint()
        add(stacked(title, sub, body), 16)
        return { cur }
    }

    /** 多选 chips（科目选择）。 */
    fun chips(
        title: String?,
        sub: String?,
        options: Map<String, String>,
        selected: Collection<String>,
        onChange: ((Set<String>) -> Unit)? = null
    ): () -> Set<String> {
        // Keys that are not in options are dropped, so the getter and onChange report only keys
        // the user can see.
        val sel = selected.filter { it in options }.toMutableSet()
        val flow = FlowLayout(activity, dp(8), dp(8))
        // Chips appear in the iteration order of options, and each is painted from its own
        // starting state.
        options.forEach { (k, label) ->
            val t = optionCell(label, 13f, 6)
            t.setPadding(dp(12), dp(6), dp(12), dp(6))
            paintOption(t, k in sel)
            t.setOnClickListener {
                // remove() returns true when the key was present, so one tap deselects a selected
                // chip and selects an unselected one.
                if (!sel.remove(k)) sel += k
                // onChange receives a copy, so the receiver cannot change sel directly.
                paintOption(t, k in sel); onChange?.invoke(sel.toSet())
            }
            flow.addView(t)
        }
        add(stacked(title, sub, flow), 16)
        // Each call returns a fresh copy of the current selection.
        return { sel.toSet() }
    }

    /** 色块选色（题库颜色）。 */
    fun swatches(
        title: String?,
        sub: String?,
        options: List<Triple<String, String, Pair<Int, Int>>>,   // key, 中文, (底色, 字色)
        selected: String,
        onChange: ((String) -> Unit)? = null
    ): () -> String {
        // If selected matches no key, the first option becomes the selection. An empty options
        // list throws at first().
        var sel = options.firstOrNull { it.first == selected }?.first ?: options.first().first
        val cells = ArrayList<Triple<String, TextView, Int>>()
        // Every swatch keeps its own fill color; the selected one gets a 2dp primary border, and
        // the others get a 1dp plain border.
        fun paint() = cells.forEach { (k, t, color) ->
            t.background = rounded(color, 8, if (k == sel) 2 else 1,
                if (k == sel) Theme.PRIMARY else Theme.BORDER)
        }
        // 3 列网格。
        val grid = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Options are laid out three per row with equal weights; with five options, the second row
        // holds two swatches and one placeholder.
        options.chunked(3).forEachIndexed { ri, chunk ->
            grid.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                chunk.forEachIndexed { ci, (k, name, pair) ->
                    val t = tv(name, 12.5f, pair.second).apply {
                        typeface = Theme.MEDIUM; gravity = Gravity.CENTER
                        isClickable = true; isFocusable = true
                    }
                    cells += Triple(k, t, pair.first)
                    // Each swatch is a fixed 42dp high, and its label uses the text color from its
                    // pair.
                    addView(t, LinearLayout.LayoutParams(0, dp(42), 1f)
                        .apply { if (ci > 0) marginStart = dp(8) })
                }
                // 末行不足 3 个时补透明占位，保持三列对齐。
                repeat(3 - chunk.size) { addView(View(activity),
                    LinearLayout.LayoutParams(0, 0, 1f).apply { marginStart = dp(8) }) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { if (ri > 0) topMargin = dp(8) })
        }
        // A tap on the swatch that is already selected does nothing, so onChange fires only with a
        // new key.
        cells.forEach { (k, t, _) ->
            t.setOnClickListener { if (sel != k) { sel = k; paint(); onChange?.invoke(sel) } }
        }
        paint()
        add(stacked(title, sub, grid), 16)
        return { sel }
    }

    private fun newSwitch(on: Boolean): Switch {
        // ColorStateList uses the first state set that matches, and the empty array matches every
        // state, so the checked entry must come before it.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        return Switch(activity).apply {
            isChecked = on
            thumbTintList = ColorStateList(states, intArrayOf(Color.WHITE, Theme.SUBTLE))
            trackTintList = ColorStateList(states, intArrayOf(Theme.PRIMARY, Theme.FAINT))
            // SRC_IN replaces the track's own color with the tint while keeping its shape.
            trackTintMode = PorterDuff.Mode.SRC_IN
        }
    }

    /** 标题 + 副标题左，开关右的设置行。返回 Switch 以便外部读取。 */
    fun switchRow(title: String, sub: String?, on: Boolean, onChange: ((Boolean) -> Unit)? = null): Switch {
        // The row holds the title block with weight 1 and the switch at its natural size at the
        // end.
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(titleBlock(title, sub), LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(12) })
        val sw = newSwitch(on)
        row.addView(sw)
        // Only the new checked state is forwarded; callers can also read the returned Switch
        // directly.
        sw.setOnCheckedChangeListener { _, c -> onChange?.invoke(c) }
        // Tapping the row toggles the switch, which runs the listener above, so a row tap also
        // reaches onChange.
        row.setOnClickListener { sw.toggle() }
        add(row, 16)
        return sw
    }

    /**
     * 时段设置行：启用开关 + 开始/结束两个时间选择（只选时间、不选日期）。
     * 起止相同时视为未启用。
     * 返回取值器：启用时返回 (开始分钟, 结束分钟)，关闭返回 (0,0)；
     * 回调在开关或任一时间改变后透出最新区间。
     */
    fun timeRange(
        title: String,
        sub: String?,
        from: Int,
        to: Int,
        onChange: ((Pair<Int, Int>) -> Unit)? = null
    ): () -> Pair<Int, Int> {
        // Equal from and to mean the period is disabled, and the pickers then start at 18 × 60 =
        // 1080 minutes and 20 × 60 + 30 = 1230 minutes.
        var start = if (from != to) from else 18 * 60      // 默认 18:00
        var end = if (from != to) to else 20 * 60 + 30     // 默认 20:30
        // The switch starts on only when the given range is not empty.
        val sw = newSwitch(from != to)
        // Formats minutes since midnight as a two-digit 24-hour time: 1230 gives "20:30" and 65
        // gives "01:05".
        fun hm(m: Int) = "%02d:%02d".format(m / 60, m % 60)
        // Reports (0, 0) when the switch is off or when both times are equal. Start and end keep
        // their values while the switch is off, so turning it back on restores them.
        fun current() = if (sw.isChecked && start != end) Pair(start, end) else Pair(0, 0)
        // get and set let the same builder serve both start and end. The dialog opens at the
        // current time in 24-hour mode; the chosen hour and minute are stored as h × 60 + mi, and
        // then the label and onChange are updated.
        fun pick(get: () -> Int, set: (Int) -> Unit) = tv(hm(get()), 14.5f, Theme.TEXT).apply {
            gravity = Gravity.CENTER
            background = ripple(rounded(Theme.INPUT_BG, 8, 1, Theme.BORDER))
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setOnClickListener {
                TimePickerDialog(activity, { _, h, mi ->
                    set(h * 60 + mi); text = hm(get()); onChange?.invoke(current())
                }, get() / 60, get() % 60, true).show()
            }
        }
        // 行 1：标题（含副标题）左 + 启用开关右，整行可点。
        // 行 2：「[时钟] 至 [时钟]」独立成行。
        val row1 = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(titleBlock(title, sub), LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(12) })
            addView(sw)
            // As in switchRow, a row tap toggles the switch, which runs the listener set up
            // further down.
            setOnClickListener { sw.toggle() }
        }
        val row2 = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(pick({ start }, { start = it }), LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(tv("至", 13f, Theme.MUTED).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(dp(36), LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(pick({ end }, { end = it }), LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // 跨午夜说明。
        val hint = tv("结束早于开始表示跨午夜（如 20:00 至 07:00）", 12f, Theme.FAINT)
        // The time row and the midnight hint are shown only while the switch is on.
        fun refresh() {
            val on = sw.isChecked
            row2.visibility = if (on) View.VISIBLE else View.GONE
            hint.visibility = if (on) View.VISIBLE else View.GONE
        }
        // The visibility is refreshed before onChange runs, and the callback then receives (0, 0)
        // or the stored pair.
        sw.setOnCheckedChangeListener { _, _ -> refresh(); onChange?.invoke(current()) }
        // The first call hides the time row and the hint when the period starts disabled.
        refresh()
        // This local root shadows the page root property; only this vertical block is passed to
        // add().
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(row1)
            addView(row2, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            addView(hint, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        }
        add(root, 16)
        // The getter applies the same rule as the callbacks, through current().
        return { current() }
    }

    /** 父端统计条：等宽分隔竖线。items: (数值, 名称, 数值色)。 */
    fun statRow(vararg items: Triple<String, String, Int>) {
        // The strip has a subtle rounded background with 10dp vertical padding, and its columns
        // are laid out below.
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = rounded(Theme.SUBTLE, 12, 1, Theme.BORDER_LT); setPadding(0, dp(10), 0, dp(10))
        }
        // A 1px, 28dp-tall divider comes before every column except the first, so n items give n −
        // 1 dividers.
        items.forEachIndexed { i, (value, name, color) ->
            if (i > 0) row.addView(View(activity).apply { setBackgroundColor(Theme.BORDER) },
                LinearLayout.LayoutParams(1, dp(28)))
            // 各列按权重等宽均分。
            row.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                addView(tv(value, 17f, color, bold = true).apply {
                    gravity = Gravity.CENTER; isSingleLine = true
                })
                addView(tv(name, 11.5f, Theme.MUTED).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        add(row, 14)
    }

    /** 父端状态芯片组（FlowLayout 自动换行）：✓/✕ + 名称。 */
    fun statusChips(items: List<Pair<String, Boolean>>) {
        // Each item becomes a badge whose check or cross mark and colors depend on its flag; the
        // flow layout places the badges.
        val flow = FlowLayout(activity, dp(6), dp(6))
        items.forEach { (name, ok) ->
            flow.addView(badge((if (ok) "✓ " else "✕ ") + name,
                if (ok) Theme.SUCCESS else Theme.DANGER, if (ok) Theme.SUCCESS_BG else Theme.DANGER_BG))
        }
        add(flow, 10)
    }

    /** 父端设备首行：设备图标 + 设备名称/副标签 + 在线徽章。 */
    fun deviceHead(name: String, sub: String, online: Boolean, isTv: Boolean) {
        // The tile on the left shows a TV icon when isTv is set and a tablet icon otherwise.
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        // 设备类型图标，中性浅灰底。
        row.addView(iconTile(if (isTv) R.drawable.ic_tv else R.drawable.ic_tablet,
            44, 24, Theme.MUTED, rounded(Theme.CHIP_BG, 12, 1, Theme.BORDER)),
            LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(12) })
        // This local col shadows the page's content column and holds only the name line and the
        // subtitle.
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        col.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Single line with an end ellipsis, so a long name does not push the online badge off
            // the row: the weight lets the name shrink, and the wrap-content row keeps the badge
            // right after a short name.
            addView(tv(name, 16.5f, Theme.TEXT, bold = true).apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
            // The badge sits right after the name, or at the end edge once the name has to shrink.
            addView(onlineBadge(online))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        col.addView(tv(sub, 12.5f, Theme.MUTED),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
        row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Added with a 0 top margin, so a device head placed first in a card sits at the card's
        // top padding.
        add(row, 0)
    }

    /**
     * 步骤提示条：前置图标 + 说明文。
     * bg/border/fg/iconColor 可外传；iconRes 为 0 时不显示图标。
     */
    fun guideBanner(
        iconRes: Int, t: CharSequence,
        bg: Int = Color.WHITE, border: Int = Theme.BORDER,
        fg: Int = Theme.MUTED, iconColor: Int = Theme.PRIMARY
    ) {
        // The banner has a rounded background with a 1dp border in the given colors and 14dp/12dp
        // padding.
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(bg, 12, 1, border); setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        // 图标与首行文字顶部对齐。
        if (iconRes != 0) row.addView(icon(iconRes, iconColor, 18),
            LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8); topMargin = dp(1) })
        // The text takes all width left after the optional 18dp icon and wraps onto more lines as
        // needed.
        row.addView(tv(t, 13f, fg).apply { setLineSpacing(dp(2).toFloat(), 1f) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        add(row, 12)
    }

    /**
     * 高亮提示条（浅色底 + 细边）。
     */
    fun notice(t: String): TextView = tv(t, 13.5f, 0xFF0B5E3A.toInt()).apply {
        // A medium-weight message on the primary tinted background with a border, attached with a
        // 10dp top margin.
        typeface = Theme.MEDIUM
        background = rounded(Theme.PRIMARY_BG, 12, 1, Theme.PRIMARY_BORDER)
        setPadding(dp(12), dp(10), dp(12), dp(10)); setLineSpacing(dp(2).toFloat(), 1f)
        add(this, 10)
    }

    /** 科目方块底色。 */
    private fun subjectColor(key: String): Int = when (key) {
        "english" -> 0xFF059669.toInt()
        "nature", "science" -> 0xFF7C3AED.toInt()
        "math" -> 0xFF2563EB.toInt()
        "baike", "history" -> 0xFF0891B2.toInt()
        "chinese" -> 0xFFD97706.toInt()
        else -> 0xFFE04F16.toInt()
    }

    /** 科目进度行：科目首字方块 + 对/总 (百分比) + 圆角进度条。 */
    fun progress(name: String, right: Int, total: Int, key: String = "") {
        // The percentage is rounded to the nearest whole number: 7 right of 9 gives 77.78, which
        // becomes 78. A total of 0 gives 0 instead of dividing by zero.
        val pct = if (total > 0) Math.round(right.toFloat() * 100f / total) else 0
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        // The square shows only the first character of name, with an empty name giving an empty
        // square, and its color comes from key through subjectColor.
        row.addView(tv(name.take(1), 13f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER; background = rounded(subjectColor(key), 8)
        }, LinearLayout.LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(12) })
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        col.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(tv(name, 13.5f, Theme.TEXT).apply { typeface = Theme.MEDIUM },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(tv("$right/$total ($pct%)", 13f, Theme.TEXT, bold = true))
        })
        col.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(Theme.CHIP_BG, 3)
            // The bar splits its width by weights pct and 100 − pct, so 78% gives a filled part of
            // weight 78 and an empty part of weight 22. A part with zero weight is left out at 0%
            // and at 100%.
            if (pct > 0) addView(View(activity).apply { background = rounded(Theme.PRIMARY, 3) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, pct.toFloat()))
            if (pct < 100) addView(View(activity), LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, (100 - pct).toFloat()))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6))
            .apply { topMargin = dp(6) })
        row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        add(row, 12)
    }

    /** 答题记录行：结果标记 + 题目 + 科目/时间/结果。 */
    fun answerRow(ok: Boolean, q: String, subject: String, time: String, picked: String) {
        // The mark column is a 22dp round badge, placed 1dp down so it lines up with the first
        // line of the question.
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(tv(if (ok) "✓" else "✕", 12f, if (ok) Theme.SUCCESS else Theme.DANGER, bold = true).apply {
            gravity = Gravity.CENTER; background = rounded(if (ok) Theme.SUCCESS_BG else Theme.DANGER_BG, 11)
        }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(12); topMargin = dp(1) })
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        col.addView(tv(q, 13.5f, Theme.TEXT).apply { typeface = Theme.MEDIUM; setLineSpacing(dp(2).toFloat(), 1f) })
        col.addView(FlowLayout(activity, dp(6), dp(2)).apply {
            // An empty subject shows a fixed fallback label instead of an empty chip.
            addView(tv(subject.ifEmpty { "综合" }, 11f, Theme.MUTED).apply {
                background = rounded(Theme.CHIP_BG, 4); setPadding(dp(6), dp(1), dp(6), dp(1))
            })
            addView(tv(time, 12f, Theme.MUTED))
            // A correct answer shows a mastered label, and a wrong one quotes the picked option in
            // the danger color.
            addView(if (ok) tv("已掌握", 12f, Theme.SUCCESS).apply { typeface = Theme.MEDIUM }
                    else tv("误选「$picked」· 需巩固", 12f, Theme.DANGER))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
        row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        add(row, 12)
    }

    /** 引导检查行：步骤名 + 状态徽章（已开启/未开启/需手动确认）+ 路径说明。 */
    fun guideRow(name: String, ok: Boolean?, path: String) {
        // Each row starts with its own 1px top divider, so rows stacked one after another are
        // separated without extra calls.
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        col.addView(View(activity).apply { setBackgroundColor(Theme.BORDER) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        col.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(tv(name, 14f, Theme.TEXT, bold = true),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // ok is three-state: true and false give enabled or disabled badges, and null gives
            // the manual-check badge.
            addView(when (ok) {
                true -> badge("已开启", Theme.SUCCESS, Theme.SUCCESS_BG)
                false -> badge("未开启", Theme.DANGER, Theme.DANGER_BG)
                else -> badge("需手动确认", Theme.MUTED, Theme.CHIP_BG)
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        col.addView(tv(path, 12f, Theme.MUTED).apply { setLineSpacing(dp(2).toFloat(), 1f) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        add(col, 10)
    }

    /**
     * Built but never attached: the caller places the returned bar. The raw -1 and -2 in params
     * are MATCH_PARENT and WRAP_CONTENT. Each item has weight 1 in a 56dp row under a 1px top
     * line.
     */
    fun bottomNav(items: List<Pair<Int, String>>, selected: Int, dots: Set<Int> = emptySet(), onSelect: (Int) -> Unit): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE)
        addView(View(activity).apply { setBackgroundColor(0x14000000) }, LinearLayout.LayoutParams(-1, 1))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            items.forEachIndexed { i, (iconRes, label) ->
                val on = i == selected
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; isClickable = true; isFocusable = true
                    // on is captured per item when the bar is built, so tapping the current item
                    // never calls onSelect; after onSelect the caller has to build a new bar to
                    // move the highlight.
                    setOnClickListener { if (!on) onSelect(i) }
                    val pill = FrameLayout(activity)
                    if (on) pill.background = rounded(0x1712B76A, 14)
                    pill.addView(icon(iconRes, if (on) Theme.PRIMARY else 0xFF94A3B8.toInt(), 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                    // An item listed in dots shows a count bubble while navBadgeCount is above 0
                    // and a plain 9dp dot otherwise. Counts above 99 show as "99+", so 150 gives
                    // "99+".
                    if (i in dots && navBadgeCount > 0) {
                        val count = TextView(activity).apply {
                            text = if (navBadgeCount > 99) "99+" else navBadgeCount.toString(); setTextColor(Color.WHITE)
                            textSize = 12f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; includeFontPadding = false
                            minWidth = dp(20); setPadding(dp(4), 0, dp(4), 0); background = rounded(Theme.DANGER, 10, 2, Color.WHITE)
                        }
                        pill.addView(count, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(20),
                            Gravity.TOP or Gravity.END).apply { marginEnd = dp(0) })
                    } else if (i in dots) {
                        pill.addView(View(activity).apply { background = rounded(Theme.DANGER, 5) },
                            FrameLayout.LayoutParams(dp(9), dp(9), Gravity.TOP or Gravity.END).apply {
                                marginEnd = dp(6); topMargin = dp(1)
                            })
                    }
                    // The icon area is a fixed 44×28dp, and the count bubble or dot is placed on
                    // its top end corner.
                    addView(pill, LinearLayout.LayoutParams(dp(44), dp(28)))
                    addView(tv(label, 11f, if (on) Theme.PRIMARY else 0xFF94A3B8.toInt()).apply {
                        typeface = if (on) Typeface.DEFAULT_BOLD else Theme.MEDIUM; gravity = Gravity.CENTER; isSingleLine = true
                    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
                }, LinearLayout.LayoutParams(0, -1, 1f))
            }
        }, LinearLayout.LayoutParams(-1, dp(56)))
    }

    /** sp 值按原值返回。 */
    fun sp(v: Float): Float = v

    /**
     * navBadgeCount lives in the companion, so every Form shares it, and it is read only while
     * bottomNav builds a bar; changing it later does not update bars that already exist.
     */
    companion object {
        // 卡片与一体分组卡的标记，供 add() 区分。
        const val TAG_CARD = "card"
        const val TAG_GROUP = "group"
        /** 大于 0 时，带点的导航项显示该数字，否则只显示圆点。 */
        @JvmField var navBadgeCount = 0
    }
}
