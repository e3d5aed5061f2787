/*
 * Builders that return configured views, composed from one another. text underlies almost every
 * label, row and button. card, row and skinRow share titleColumn. All buttons go through the
 * private button base. kpiCard extends card, and kpiGrid and bentoGrid share one grid routine that
 * differs only in its gap. input applies styleInputs, which can also be run over a whole
 * container. Nothing is cached: every call reads the palette and the skin afresh.
 */
package com.elrotor.scrm_admin.ui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.elrotor.scrm_admin.R
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 代码构建界面的统一构件：尺寸取 [H5Design]，颜色在调用时读 [currentPalette]（切主题后重建页面即生效），
 * 皮肤相关构件（skin* / register* / timelineRow / bentoGrid / tabBar）再按 [activeSkin] 的强调色、密度与卡片样式绘制。
 */
object Ui {
    /**
     * These are getters rather than stored values, so each read goes to currentPalette. A palette
     * change reaches views built afterwards but not views that already exist.
     */
    val BG get() = currentPalette.pageBg
    val SURFACE get() = currentPalette.surface
    val INK get() = currentPalette.ink
    val INK_2 get() = currentPalette.ink2
    val INK_3 get() = currentPalette.ink3
    val BRAND get() = currentPalette.primary
    val CHEVRON get() = currentPalette.chevron
    val CHIP_BG get() = currentPalette.chipBg
    val OK_BG get() = currentPalette.greenSoft
    val OK_FG get() = currentPalette.green
    val WARN_BG get() = currentPalette.warnSoft
    val WARN_FG get() = currentPalette.warnFg
    val DANGER_FG get() = currentPalette.errFg

    enum class ChipStyle { PLAIN, BRAND }

    /** 皮肤强调色及其按 tint 浓度叠在卡片底上的浅色层。 */
    private val accent get() = if (currentPalette.isDark) activeSkin.accentDark else activeSkin.accentLight
    /**
     * The accent blended over the surface colour, with a strength set by the skin's tint and the
     * palette's dark flag. It is used for tile backgrounds, alternate register rows and timeline
     * connector lines.
     */
    private val accentSoft
        get() = SkinPalette.over(accent, SURFACE, SkinPalette.tintFor(activeSkin.accentTint, currentPalette.isDark))

    /**
     * Rounds to the nearest pixel, e.g. 15dp at density 2.75 is 41.25 and becomes 41.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).roundToInt()

    fun rounded(fill: Int, radiusDp: Int, stroke: Int = 0, strokeDp: Int = 0): GradientDrawable {
        // Uses the system density, so no Context is needed; dp, by contrast, reads the density of
        // the context passed in.
        val density = Resources.getSystem().displayMetrics.density
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radiusDp * density
            // A stroke is drawn only for a positive strokeDp and is never thinner than 1px,
            // however low the density.
            if (strokeDp > 0) setStroke((strokeDp * density).roundToInt().coerceAtLeast(1), stroke)
        }
    }

    /**
     * Copies the key iterator into a list so callers can index it or iterate it more than once.
     */
    fun keysOf(o: JSONObject): List<String> = o.keys().asSequence().toList()

    /**
     * The dialog theme follows the palette's dark flag at the moment the builder is created.
     */
    fun dialog(ctx: Context): AlertDialog.Builder =
        AlertDialog.Builder(ctx, if (currentPalette.isDark) R.style.AppDialogDark else R.style.AppDialogLight)

    // ── 文字 ────────────────────────────────────────────────────────────────
    fun text(ctx: Context, s: String, size: Float, color: Int, bold: Boolean = false) = TextView(ctx).apply {
        text = s; textSize = size; setTextColor(color)
        // The family comes from H5Design; bold only picks the bold style of that same family.
        typeface = Typeface.create(H5Design.FONT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    fun note(ctx: Context, s: String) = text(ctx, s, H5Design.FS_NOTE, INK_3).apply {
        setLineSpacing(0f, H5Design.LH_NOTE); setPadding(0, dp(ctx, H5Design.NOTE_MT), 0, 0)
    }

    /**
     * BaseScreen.reset uses this for its loading message; the colour defaults to the secondary
     * ink.
     */
    fun state(ctx: Context, s: String, color: Int = INK_2) = text(ctx, s, H5Design.FS_EMPTY, color).apply {
        gravity = Gravity.CENTER; setPadding(0, dp(ctx, 24), 0, dp(ctx, 24))
    }

    fun empty(ctx: Context, s: String) = text(ctx, s, H5Design.FS_EMPTY, INK_2).apply {
        gravity = Gravity.CENTER
        setPadding(dp(ctx, H5Design.EMPTY_PAD_H), dp(ctx, H5Design.EMPTY_PAD_V), dp(ctx, H5Design.EMPTY_PAD_H), dp(ctx, H5Design.EMPTY_PAD_V))
    }

    fun errorBox(ctx: Context, s: String) = text(ctx, s, H5Design.FS_ERR, DANGER_FG).apply {
        setLineSpacing(0f, H5Design.LH_NOTE)
        background = rounded(currentPalette.errBg, H5Design.R_ERR, currentPalette.errBorder, 1)
        setPadding(dp(ctx, H5Design.ERR_PAD_H), dp(ctx, H5Design.ERR_PAD_V), dp(ctx, H5Design.ERR_PAD_H), dp(ctx, H5Design.ERR_PAD_V))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, H5Design.ERR_MT) }
    }

    fun sectionTitle(ctx: Context, s: String) = text(ctx, s, H5Design.FS_SEC, INK, true).apply {
        val side = dp(ctx, H5Design.SEC_INSET_H)
        setPadding(side, dp(ctx, H5Design.SEC_MT), side, dp(ctx, H5Design.SEC_MB))
    }

    fun subTitle(ctx: Context, s: String) = text(ctx, s, H5Design.FS_SUB, INK_2, true).apply {
        val side = dp(ctx, H5Design.SEC_INSET_H)
        setPadding(side, dp(ctx, H5Design.SUB_MT), side, dp(ctx, H5Design.SUB_MB))
    }

    /**
     * Returns exactly the same view as subTitle.
     */
    fun groupTitle(ctx: Context, s: String) = subTitle(ctx, s)

    fun fieldLabel(ctx: Context, s: String) = text(ctx, s, 12.5f, INK_2, true).apply {
        setPadding(0, dp(ctx, 8), 0, dp(ctx, 4))
    }

    /** 可折叠分组标题：▸/▾ + 组名 + 可见数/总数，点击切换。 */
    fun collapsibleGroupTitle(
        ctx: Context, group: String, visible: Int, total: Int,
        collapsed: Boolean, hidden: Boolean, onClick: () -> Unit,
    ) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // The whole row is the touch target and keeps the minimum touch height. The badge reads
        // visible/total, e.g. 3/5, and switches to warning colours when hidden is true.
        minimumHeight = dp(ctx, H5Design.MIN_TOUCH_DP); isClickable = true
        addView(text(ctx, (if (collapsed) "▸ " else "▾ ") + group, H5Design.FS_SUB, INK_2, true),
            LinearLayout.LayoutParams(0, -2, 1f))
        addView(badge(ctx, "$visible/$total", if (hidden) WARN_BG else CHIP_BG, if (hidden) WARN_FG else INK_2))
        setOnClickListener { onClick() }
    }

    // ── 容器与行 ────────────────────────────────────────────────────────────
    fun wrap(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, H5Design.WRAP_PAD_H), dp(ctx, H5Design.WRAP_PAD_TOP), dp(ctx, H5Design.WRAP_PAD_H), dp(ctx, H5Design.WRAP_PAD_BOTTOM))
    }

    fun card(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // A fixed outlined look that ignores the active skin; skinCard is the skin-dependent
        // counterpart.
        background = rounded(SURFACE, H5Design.R_CARD, currentPalette.border, 1)
        setPadding(dp(ctx, H5Design.CARD_PAD_H), dp(ctx, H5Design.CARD_PAD_V), dp(ctx, H5Design.CARD_PAD_H), dp(ctx, H5Design.CARD_PAD_V))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, H5Design.ITEM_GAP_BOTTOM) }
    }

    /** 入口/记录行：主标 + 副标 + 可选尾部视图；divider 为 true 时自成描边条目，否则融入所在卡片。 */
    fun row(ctx: Context, title: String, sub: String?, trailing: View? = null, divider: Boolean = true) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, H5Design.ITEM_MIN_H); isClickable = true
        // With divider false the row adds no background, padding or margins of its own, so it
        // blends into the container it is placed in.
        if (divider) {
            background = rounded(SURFACE, H5Design.R_ITEM, currentPalette.border, 1)
            setPadding(dp(ctx, H5Design.ITEM_PAD_H), dp(ctx, H5Design.ITEM_PAD_V), dp(ctx, H5Design.ITEM_PAD_H), dp(ctx, H5Design.ITEM_PAD_V))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, H5Design.ITEM_GAP_BOTTOM) }
        }
        // Zero width with weight 1 lets the title column take all the space left over, so the
        // trailing view keeps its natural width.
        addView(titleColumn(ctx, title, sub, H5Design.FS_ITEM), LinearLayout.LayoutParams(0, -2, 1f))
        if (trailing != null) addView(trailing)
    }

    private fun titleColumn(ctx: Context, title: String, sub: String?, size: Float) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        addView(text(ctx, title, size, INK, true))
        // A null or blank subtitle is left out entirely instead of adding an empty line.
        if (!sub.isNullOrBlank()) addView(text(ctx, sub, H5Design.FS_MUTED, INK_3).apply { setPadding(0, dp(ctx, 2), 0, 0) })
    }

    /** 当前卡片样式的底：描边 / 紧凑描边 / 着色磁贴 / 平铺（靠分隔线区分）。 */
    private fun skinBackground(): Drawable = when (activeSkin.cardStyle) {
        CardStyle.OUTLINED -> rounded(SURFACE, H5Design.R_CARD, currentPalette.border, 1)
        // The tight outline uses the item radius reduced by 4dp.
        CardStyle.OUTLINED_TIGHT -> rounded(SURFACE, H5Design.R_ITEM - 4, currentPalette.border, 1)
        CardStyle.TILE -> rounded(accentSoft, H5Design.R_LG)
        // The flat style has no corners and no stroke, so rows and cards are told apart only by
        // skinDivider lines.
        CardStyle.NONE_DIVIDER -> ColorDrawable(SURFACE)
    }

    fun skinCard(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = skinBackground()
        val pad = dp(ctx, activeSkin.density.padDp)
        setPadding(pad, pad, pad, pad)
        // Elevation is set only for skins with a shadow; other skins leave the platform default.
        if (activeSkin.cardShadow) elevation = dp(ctx, 2).toFloat()
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, activeSkin.density.gapDp) }
    }

    fun skinDivider(ctx: Context): View = View(ctx).apply {
        // 磁贴靠留白分隔，其余样式画 1px 细线。
        val tile = activeSkin.cardStyle == CardStyle.TILE
        if (!tile) setBackgroundColor(currentPalette.border)
        // The line height is a raw 1 pixel, not 1dp, while the tile spacer height is converted
        // from the skin's gap in dp.
        layoutParams = LinearLayout.LayoutParams(-1, if (tile) dp(ctx, activeSkin.density.gapDp) else 1).apply {
            if (!tile) { topMargin = dp(ctx, 4); bottomMargin = dp(ctx, 4) }
        }
    }

    /** 按皮肤密度与卡片样式绘制的紧凑结果行。 */
    fun skinRow(ctx: Context, title: String, sub: String?, onClick: () -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        val d = activeSkin.density
        minimumHeight = dp(ctx, d.rowMinDp); isClickable = true
        background = skinBackground()
        // Vertical padding is half the skin padding, integer-divided before the dp conversion,
        // e.g. padDp 13 gives 6dp. The bottom gap is halved the same way.
        setPadding(dp(ctx, d.padDp), dp(ctx, d.padDp / 2), dp(ctx, d.padDp), dp(ctx, d.padDp / 2))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, d.gapDp / 2) }
        addView(titleColumn(ctx, title, sub, H5Design.FS_ITEM), LinearLayout.LayoutParams(0, -2, 1f))
        addView(text(ctx, "›", 18f, CHEVRON))
        setOnClickListener { onClick() }
    }

    /** 不可见入口行：名称 + 原因徽标（套餐原因用警示色）。 */
    fun hiddenRow(ctx: Context, label: String, reason: String, warn: Boolean) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, H5Design.HID_PAD_H), dp(ctx, H5Design.HID_PAD_V), dp(ctx, H5Design.HID_PAD_H), dp(ctx, H5Design.HID_PAD_V))
        addView(text(ctx, label, H5Design.FS_HID, INK_3), LinearLayout.LayoutParams(0, -2, 1f))
        // warn selects the warning badge colours; otherwise the neutral chip colours are used.
        addView(badge(ctx, reason, if (warn) WARN_BG else CHIP_BG, if (warn) WARN_FG else INK_2))
    }

    // ── 徽标 / chip / KPI ───────────────────────────────────────────────────
    fun chip(ctx: Context, s: String, style: ChipStyle = ChipStyle.PLAIN) = text(
        ctx, s, H5Design.FS_CHIP, if (style == ChipStyle.BRAND) currentPalette.primaryOnSoft else INK_2, true,
    ).apply {
        // The brand style swaps both the text colour and the fill for the primary variants. The
        // plain style uses the chip background with secondary ink.
        background = rounded(if (style == ChipStyle.BRAND) currentPalette.primaryLight else CHIP_BG, H5Design.R_PILL)
        setPadding(dp(ctx, H5Design.CHIP_PAD_H), dp(ctx, H5Design.CHIP_PAD_V), dp(ctx, H5Design.CHIP_PAD_H), dp(ctx, H5Design.CHIP_PAD_V))
    }

    fun chips(ctx: Context, items: List<View>) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(ctx, H5Design.CHIPS_MT), 0, 0)
        // The gap goes before every item except the first, so the row has no leading space.
        items.forEachIndexed { i, v ->
            addView(v, LinearLayout.LayoutParams(-2, -2).apply { if (i > 0) marginStart = dp(ctx, H5Design.CHIPS_GAP) })
        }
    }

    fun badge(ctx: Context, s: String, bg: Int = CHIP_BG, fg: Int = INK_2) = text(ctx, s, H5Design.FS_BADGE, fg).apply {
        background = rounded(bg, H5Design.R_PILL)
        setPadding(dp(ctx, H5Design.BADGE_PAD_H), dp(ctx, H5Design.BADGE_PAD_V), dp(ctx, H5Design.BADGE_PAD_H), dp(ctx, H5Design.BADGE_PAD_V))
    }

    /**
     * Built on card, so it shares the outlined background and the bottom margin. accent only
     * changes the colour of the value.
     */
    fun kpiCard(ctx: Context, label: String, value: String, hint: String? = null, accent: Boolean = false) = card(ctx).apply {
        addView(text(ctx, label, 12f, INK_2))
        addView(text(ctx, value, 22f, if (accent) BRAND else INK, true).apply { setPadding(0, dp(ctx, 4), 0, 0) })
        if (!hint.isNullOrBlank()) addView(text(ctx, hint, 11f, INK_3))
    }

    fun kpiGrid(ctx: Context, cards: List<View>) = grid(ctx, cards, H5Design.ITEM_GAP_BOTTOM)

    fun bentoGrid(ctx: Context, tiles: List<View>) = grid(ctx, tiles, activeSkin.density.gapDp)

    /** 两列等宽网格；奇数个时末格补空位。 */
    private fun grid(ctx: Context, views: List<View>, gapDp: Int) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        for (pair in views.chunked(2)) addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            pair.forEachIndexed { i, v ->
                addView(v, LinearLayout.LayoutParams(0, -1, 1f).apply {
                    // Every cell gets the bottom gap, but only the second cell gets a start
                    // margin, so a row is two equal halves with one gap between them.
                    if (i > 0) marginStart = dp(ctx, gapDp); bottomMargin = dp(ctx, gapDp)
                })
            }
            // The filler takes the second column's weight and margin so that a lone last item
            // stays half width. For example, 5 views give rows of 2, 2, and 1 plus a filler.
            if (pair.size == 1) addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = dp(ctx, gapDp) })
        })
    }

    // ── 台账 / 时间轴 ──────────────────────────────────────────────────────
    fun registerHeader(ctx: Context, cols: List<String>, weights: List<Float>) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(CHIP_BG)
        val pad = dp(ctx, activeSkin.density.padDp / 2)
        setPadding(pad, pad, pad, pad)
        // weights must have at least as many entries as cols, because weights[i] is read for each
        // column; any extra weights are ignored.
        cols.forEachIndexed { i, c -> addView(text(ctx, c, 11.5f, INK_2, true), LinearLayout.LayoutParams(0, -2, weights[i])) }
    }

    fun registerRow(ctx: Context, cols: List<String>, weights: List<Float>, alt: Boolean, onClick: () -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, activeSkin.density.rowMinDp); isClickable = true
        // alt switches the row to the accent-tinted background, so the caller decides the
        // striping.
        setBackgroundColor(if (alt) accentSoft else SURFACE)
        val pad = dp(ctx, activeSkin.density.padDp / 2)
        setPadding(pad, 0, pad, 0)
        cols.forEachIndexed { i, c ->
            addView(text(ctx, c, 12.5f, if (i == 0) INK else INK_2, i == 0), LinearLayout.LayoutParams(0, -2, weights[i]))
        }
        setOnClickListener { onClick() }
    }

    /** 时间轴一行：左侧圆点 + 竖线（末行无线），右侧事件卡。 */
    fun timelineRow(ctx: Context, icon: String, title: String, desc: String, last: Boolean, onClick: () -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(text(ctx, icon, 16f, accent, true))
            // The connector takes the remaining height of the left column so it runs down to the
            // next row; the last row has none.
            if (!last) addView(View(ctx).apply { setBackgroundColor(accentSoft) }, LinearLayout.LayoutParams(dp(ctx, 2), 0, 1f))
        }, LinearLayout.LayoutParams(dp(ctx, 28), -1))
        addView(skinCard(ctx).apply {
            isClickable = true
            addView(text(ctx, title, H5Design.FS_ITEM, INK, true))
            if (desc.isNotBlank()) addView(text(ctx, desc, H5Design.FS_MUTED, INK_3))
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { bottomMargin = dp(ctx, activeSkin.density.gapDp) })
    }

    // ── 导航 / 控件 ────────────────────────────────────────────────────────
    /** 底栏：tabs 为 (key, 图标, 文案)；当前页签用皮肤强调色。 */
    fun tabBar(ctx: Context, tabs: List<Triple<String, String, String>>, active: String, onSelect: (String) -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // The border colour lies underneath and the header colour is inset 1px from the top,
        // leaving a 1px line along the top edge.
        background = LayerDrawable(arrayOf(ColorDrawable(currentPalette.border), ColorDrawable(currentPalette.headerBg))).apply { setLayerInset(1, 0, 1, 0, 0) }
        for ((key, icon, label) in tabs) {
            // Only the tab whose key equals active gets the accent colour and a bold label; an
            // active key that matches no tab highlights nothing.
            val color = if (key == active) accent else INK_3
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                minimumHeight = dp(ctx, 56); isClickable = true
                addView(text(ctx, icon, 18f, color).apply { gravity = Gravity.CENTER })
                addView(text(ctx, label, 11f, color, key == active).apply { gravity = Gravity.CENTER })
                setOnClickListener { onSelect(key) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** 分段选择：选中段为白底描边；点选其它段回调其下标。 */
    fun segmented(ctx: Context, labels: List<String>, selected: Int, onSelect: (Int) -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        background = rounded(CHIP_BG, H5Design.R_ICON_BTN)
        val pad = dp(ctx, 3)
        setPadding(pad, pad, pad, pad)
        labels.forEachIndexed { i, label ->
            addView(text(ctx, label, 13f, if (i == selected) INK else INK_2, i == selected).apply {
                gravity = Gravity.CENTER; minimumHeight = dp(ctx, 40); isClickable = true
                if (i == selected) background = rounded(SURFACE, 8, currentPalette.border, 1)
                // Tapping the segment that is already selected does nothing.
                setOnClickListener { if (i != selected) onSelect(i) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    fun input(ctx: Context, hint: String) = EditText(ctx).apply {
        this.hint = hint
        minimumHeight = dp(ctx, H5Design.INPUT_MIN_H)
        // Styling happens at creation, so the enabled state at that moment decides the background.
        // Disabling the field later changes nothing until styleInputs runs again.
        styleInputs(this)
    }

    /**
     * The search glyph is part of the hint text, so it disappears as soon as the user types.
     */
    fun searchBar(ctx: Context, hint: String) = input(ctx, "⌕  $hint").apply {
        setSingleLine(true)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(ctx, 8) }
    }

    /** 输入框统一外观（含容器内的输入框）：圆角描边、内边距、字号与字色；不可编辑时用页面底色。 */
    fun styleInputs(v: View) {
        // Recurses into containers and returns; non-EditText leaves are ignored, so this can be
        // called on any view tree.
        if (v is ViewGroup) { for (i in 0 until v.childCount) styleInputs(v.getChildAt(i)); return }
        if (v !is EditText) return
        val ctx = v.context
        // Disabled fields take the page background instead of the surface colour, which marks them
        // as not editable.
        v.background = rounded(if (v.isEnabled) SURFACE else BG, H5Design.INPUT_RADIUS, currentPalette.borderControl, 1)
        v.setPadding(dp(ctx, H5Design.INPUT_PAD_H), dp(ctx, 10), dp(ctx, H5Design.INPUT_PAD_H), dp(ctx, 10))
        v.textSize = H5Design.INPUT_FS
        v.setTextColor(INK); v.setHintTextColor(INK_3)
    }

    fun spinnerAdapter(ctx: Context, items: List<String>): ArrayAdapter<String> =
        object : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items) {
            // Only the closed spinner view is recoloured to the palette ink; the dropdown rows
            // keep the platform layout's colours.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).also { (it as? TextView)?.setTextColor(INK) }
        }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

    private fun button(ctx: Context, label: String, fg: Int, bg: Drawable, onClick: () -> Unit) = text(ctx, label, H5Design.BTN_FS, fg, true).apply {
        gravity = Gravity.CENTER; isClickable = true
        minimumHeight = dp(ctx, H5Design.BTN_MIN_H)
        background = bg
        setPadding(dp(ctx, H5Design.BTN_PAD_H), 0, dp(ctx, H5Design.BTN_PAD_H), 0)
        // Full width with a 12dp top margin, so consecutive buttons stack with spacing between
        // them.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(ctx, 12) }
        setOnClickListener { onClick() }
    }

    fun btnOutline(ctx: Context, label: String, onClick: () -> Unit) =
        button(ctx, label, INK, rounded(SURFACE, H5Design.BTN_RADIUS, currentPalette.borderControl, H5Design.BTN_BORDER), onClick)

    /** 主按钮：H5 主渐变（--gradient），白字。 */
    fun btnBlue(ctx: Context, label: String, onClick: () -> Unit) = button(ctx, label, 0xFFFFFFFF.toInt(),
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(H5Design.GRADIENT_FROM, H5Design.GRADIENT_TO)).apply {
            // The gradient colours come from H5Design rather than currentPalette. The radius is
            // converted with the context's density, unlike rounded, which uses the system density.
            cornerRadius = dp(ctx, H5Design.BTN_RADIUS).toFloat()
        }, onClick)

    fun iconButton(ctx: Context, glyph: String, desc: String, onClick: () -> Unit) = text(ctx, glyph, 18f, INK).apply {
        gravity = Gravity.CENTER; isClickable = true
        contentDescription = desc
        background = rounded(SURFACE, H5Design.R_ICON_BTN, currentPalette.border, 1)
        // A square the size of the icon button; headerBar replaces these params when the button is
        // added as a trailing view.
        layoutParams = LinearLayout.LayoutParams(dp(ctx, H5Design.ICON_BTN), dp(ctx, H5Design.ICON_BTN))
        setOnClickListener { onClick() }
    }

    /** 页头：前置按钮 + 标题 + 尾部按钮，底缘细线；onTitle 收到标题 TextView 以便后续改字。 */
    fun headerBar(
        ctx: Context, title: String, leading: View?, trailing: List<View>,
        onTitle: ((TextView) -> Unit)? = null,
    ) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        background = LayerDrawable(arrayOf(ColorDrawable(currentPalette.border), ColorDrawable(currentPalette.headerBg))).apply { setLayerInset(1, 0, 0, 0, 1) }
        setPadding(dp(ctx, H5Design.HD_PAD_H), dp(ctx, H5Design.HD_PAD_V), dp(ctx, H5Design.HD_PAD_H), dp(ctx, H5Design.HD_PAD_V))
        if (leading != null) addView(leading)
        // Kept to one line; the title takes whatever width is left between the leading and
        // trailing views.
        val tv = text(ctx, title, H5Design.FS_H1, INK, true).apply { maxLines = 1 }
        addView(tv, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(ctx, H5Design.HD_GAP); marginEnd = dp(ctx, H5Design.HD_GAP) })
        trailing.forEachIndexed { i, v ->
            addView(v, LinearLayout.LayoutParams(dp(ctx, H5Design.ICON_BTN), dp(ctx, H5Design.ICON_BTN)).apply {
                if (i > 0) marginStart = dp(ctx, 6)
            })
        }
        // The callback runs after the title has been added, giving the caller a reference for
        // changing its text later.
        onTitle?.invoke(tv)
    }

    fun skeletonList(ctx: Context, n: Int) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        repeat(n) {
            // Placeholder blocks use the same height and gap as list items.
            addView(View(ctx).apply { background = rounded(currentPalette.skeleton, H5Design.R_ITEM) },
                LinearLayout.LayoutParams(-1, dp(ctx, H5Design.ITEM_MIN_H)).apply { bottomMargin = dp(ctx, H5Design.ITEM_GAP_BOTTOM) })
        }
    }

    /** 系统栏内边距：顶部加到页头，左右与底部加到根视图。 */
    fun applySystemBarInsets(activity: Activity, root: View, header: View) {
        // The header's original top padding is captured once, so each insets pass adds the status
        // bar height to it instead of piling up.
        val top = header.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            header.setPadding(header.paddingLeft, top + bars.top, header.paddingRight, header.paddingBottom)
            // The root gets side and bottom padding and a zero top, because the top inset has
            // already gone into the header.
            v.setPadding(bars.left, 0, bars.right, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}
