/*
 * Holds the light theme's style tokens as constants: ARGB colors, corner radii, text sizes,
 * spacing and sizes, content width, line height, and pressed and skeleton colors, with numeric
 * sizes in dp at one dp per CSS px. Trailing comments tie many constants to a CSS selector, and
 * H5_CONTRACT lists those pairings again as plain "selector|property:value" strings. The value
 * part may itself hold further colons, commas and parentheses, as the --gradient entry shows.
 * There are no methods or mutable state; apart from the const values, only FONT and H5_CONTRACT
 * are built, once, when the object is initialized.
 */
package com.elrotor.scrm_admin.ui

import android.graphics.Typeface

/**
 * 移动端样式 token，取自 H5 css 的设计值，作为统一用户体验基准。
 * [H5_CONTRACT] 逐条记录可核对的 "选择器|属性:取值"。
 *
 * 单位约定：此文件中数值为 dp（= css px，1:1）。
 */
object H5Design {

    // 统一指定 sans-serif 字体族。
    val FONT: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    // ── 色彩 ────────────────────────────────────────────────────────────────
    const val PRIMARY = 0xFF2563EB.toInt()        // --primary
    /**
     * Colors are ARGB Ints. A literal with alpha 0xFF exceeds Int's range as written, so toInt()
     * keeps its 32 bits and yields a negative Int.
     */
    const val PRIMARY_DARK = 0xFF1D4ED8.toInt()   // --primary-dark
    const val PRIMARY_LIGHT = 0xFFDBEAFE.toInt()  // --primary-light（#dbeafe）
    const val NAVY = 0xFF0B1220.toInt()           // --navy
    const val TEXT = 0xFF1E293B.toInt()           // --text
    const val TEXT_2 = 0xFF44506B.toInt()         // 次级文字
    const val TEXT_3 = 0xFF4F5C73.toInt()         // 三级文字
    const val BORDER = 0xFFE2E8F0.toInt()         // --border
    const val BORDER_CONTROL = 0xFF7B8A9F.toInt() // 控件描边
    const val PAGE_BG = 0xFFF4F6FA.toInt()        // 全局页面底（body 背景，#f4f6fa）
    /**
     * Header and card surfaces share pure white, so in this palette the header is told apart by
     * its bottom border.
     */
    const val HEADER_BG = 0xFFFFFFFF.toInt()      // mad-hd：纯白 + 下缘细线（border-bottom: 1px solid var(--border)）
    const val SURFACE = 0xFFFFFFFF.toInt()        // 卡片/组件底
    const val CHIP_BG = 0xFFF1F3F9.toInt()        // 徽标/chip 底
    const val CHEVRON = 0xFF6B7A91.toInt()        // 列表箭头
    /**
     * Same value as ERR_FG, so warning chip text and error text share one color.
     */
    const val WARN_FG = 0xFF92400E.toInt()        // 状态标签警告字
    const val WARN_SOFT = 0xFFFDF3E2.toInt()      // 状态标签警告底
    const val ORANGE = 0xFFC2410C.toInt()         // --orange-btn
    const val ORANGE_DARK = 0xFF9A3412.toInt()    // --orange-strong
    const val ORANGE_SOFT = 0xFFFFF7ED.toInt()    // --orange-soft
    const val GREEN = 0xFF047857.toInt()          // --green
    const val GREEN_SOFT = 0xFFECFDF5.toInt()     // 绿色浅底
    const val ERR_FG = 0xFF92400E.toInt()         // mad-err 字色（#92400e）
    /**
     * Error background pairs with ERR_BORDER and ERR_FG, and all three match the .mad-err entries
     * in H5_CONTRACT.
     */
    const val ERR_BG = 0xFFFEF3C7.toInt()         // mad-err 底（#fef3c7）
    const val ERR_BORDER = 0xFFFDE68A.toInt()     // mad-err 描边（#fde68a）

    // 主渐变 --gradient: linear-gradient(120deg,#2563eb 0%,#7c3aed 100%)
    const val VIOLET = 0xFF7C3AED.toInt()         // --violet
    /**
     * The gradient endpoints alias PRIMARY and VIOLET, so changing either color also changes the
     * gradient.
     */
    const val GRADIENT_FROM = PRIMARY
    const val GRADIENT_TO = VIOLET
    /**
     * CSS degrees, copied unchanged from the --gradient rule.
     */
    const val GRADIENT_ANGLE = 120                // 120deg

    // ── 圆角 ────────────────────────────────────────────────────────────────
    const val R_DEFAULT = 14                      // --radius
    const val R_LG = 20
    /**
     * Matches the 999px chip radius in H5_CONTRACT. In CSS, a radius beyond half a box's height
     * gives fully rounded ends, whatever the chip's height.
     */
    const val R_PILL = 999
    /**
     * Same 14 as R_DEFAULT but a separate constant, so editing one leaves the other as it is.
     */
    const val R_CARD = 14                         // mad-card 卡片 border-radius: 14px
    const val R_ITEM = 12                         // mad-item 圆角 12px
    const val R_ICON_BTN = 10                     // mad-icon-btn 44×44 圆角 10px border-radius
    const val R_ERR = 10                          // mad-err 圆角 10px
    const val BTN_RADIUS = 12                     // .btn 圆角

    // ── 字号 ────────────────────────────────────────────────────────────────
    const val FS_H1 = 16f                         // mad-hd h1（可见标题）
    /**
     * FS_SEC and FS_ITEM share 14.5 but follow different selectors, .mad-sec and the .mad-item
     * title.
     */
    const val FS_SEC = 14.5f                      // mad-sec
    const val FS_SUB = 12.5f                      // mad-sub
    const val FS_ITEM = 14.5f                     // mad-item 标题
    const val FS_MUTED = 12f                      // mad-item .muted
    const val FS_NOTE = 12f                       // mad-note
    const val FS_BADGE = 11.5f                    // mad-hid .b 徽标
    const val FS_CHIP = 12f                       // mad-chip
    const val FS_HID = 13f                        // mad-hid
    const val FS_EMPTY = 14f                      // mad-empty
    const val FS_ERR = 12.5f                      // mad-err
    const val BTN_FS = 16f                        // .btn
    const val BTN_LG_FS = 17f                     // .btn-lg
    const val INPUT_FS = 16f                      // 输入框

    // ── 间距/尺寸 ───────────────────────────────────────────────────────────
    const val MIN_TOUCH_DP = 44                   // 最小点击区
    /**
     * Inputs and standard buttons share a 48 minimum height, 4 above the 44 touch minimum.
     */
    const val INPUT_MIN_H = 48                    // 输入框最小高度
    const val BTN_MIN_H = 48                      // .btn min-height:48px
    /**
     * Large buttons scale up from .btn: 54 against 48 minimum height and 34 against 26 side
     * padding. H5_CONTRACT lists only the .btn values.
     */
    const val BTN_LG_MIN_H = 54                   // .btn-lg 最小高度
    const val BTN_LG_PAD_H = 34                   // .btn-lg 左右 padding
    const val BTN_PAD_H = 26                      // .btn 左右 padding（padding:0 26px）
    /**
     * A stroke width, not padding. The contract lists the outline border color but no width.
     */
    const val BTN_BORDER = 2                      // .btn 2px 描边
    const val INPUT_RADIUS = 12
    const val INPUT_PAD_H = 14                    // 输入框左右 padding
    const val HID_PAD_V = 8                       // mad-hid 上下 padding
    const val HID_PAD_H = 2                       // mad-hid 左右 padding
    /**
     * Both icon-button sizes reuse MIN_TOUCH_DP, which gives the 44×44 in the contract, so raising
     * the touch minimum also enlarges icon buttons.
     */
    const val ICON_BTN = MIN_TOUCH_DP             // mad-icon-btn 44×44
    const val ICON_BTN_FLEX = MIN_TOUCH_DP
    const val HD_PAD_H = 16                       // mad-hd padding 左右
    const val HD_PAD_V = 10                       // mad-hd padding 上下
    /**
     * The contract's 10px gaps for .mad-item and .mad-hid have no constant of their own; only the
     * header gap is declared here.
     */
    const val HD_GAP = 10                         // mad-hd gap
    const val CARD_PAD_H = 16                     // mad-card padding 左右
    const val CARD_PAD_V = 14                     // mad-card padding 上下
    const val ITEM_PAD_H = 16                     // mad-item padding 左右（12px 16px）
    const val ITEM_PAD_V = 12                     // mad-item padding 上下
    const val ITEM_MIN_H = 52                     // mad-item min-height 52px
    const val ITEM_GAP_BOTTOM = 8                 // mad-item margin-bottom
    const val SUB_GAP = 8                         // mad-sub 内 gap
    const val SUB_MT = 14
    const val SUB_MB = 8
    const val SEC_MT = 22
    /**
     * The 2 is the middle value of both margin shorthands, .mad-sec 22px 2px 10px and .mad-sub
     * 14px 2px 8px. No separate sub inset is declared.
     */
    const val SEC_INSET_H = 2                     // mad-sec 左右边距
    const val SEC_MB = 10
    const val CHIPS_MT = 10                       // mad-chips margin-top
    const val CHIPS_GAP = 8
    const val CHIP_PAD_H = 10
    const val CHIP_PAD_V = 4
    /**
     * CSS padding shorthand gives the vertical value first, so .mad-hid .b padding 3px 9px becomes
     * BADGE_PAD_V 3 and BADGE_PAD_H 9. The chip, empty and error pairs follow the same order.
     */
    const val BADGE_PAD_H = 9
    const val BADGE_PAD_V = 3
    /**
     * NOTE_MT and ERR_MT are top margins only, taken from the margin-top rules of .mad-note and
     * .mad-err.
     */
    const val NOTE_MT = 10                        // mad-note margin-top
    const val ERR_MT = 16
    const val ERR_PAD_H = 14
    const val ERR_PAD_V = 12
    const val EMPTY_PAD_V = 56
    const val EMPTY_PAD_H = 20

    // ── 版心 ────────────────────────────────────────────────────────────────
    const val WRAP_PAD_H = 16                     // mad-wrap padding-left/right 16px
    /**
     * Taken from the three-value shorthand 14px 16px 40px, read as top, sides, bottom; the sides
     * are WRAP_PAD_H.
     */
    const val WRAP_PAD_TOP = 14
    const val WRAP_PAD_BOTTOM = 40
    /**
     * A CSS max-width: a cap on the content column, not a fixed width.
     */
    const val WRAP_MAX_W = 720                    // mad-wrap max-width: 720px

    // ── 行高 ────────────────────────────────────────────────────────────────
    const val LH_NOTE = 1.7f                      // mad-note/mad-err line-height

    // ── 选中态 & 骨架屏 ─────────────────────────────────────────────────────
    const val ACTIVE_BG = 0xFFF8FAFC.toInt()         // mad-item:active 底（--bg）
    const val SKELETON = 0xFFF1F3F9.toInt()          // 骨架屏底
    /**
     * Alpha 0x80 leaves the highlight about half transparent, unlike the opaque SKELETON base. The
     * set top bit is why toInt() is needed.
     */
    const val SKELETON_SHIMMER = 0x80F8FAFC.toInt()  // 骨架屏高光

    /**
     * 可核对的 H5 样式清单：每条 "选择器|属性:取值" 与移动端代码一一对应。改用户可见布局时同步本清单。
     */
    val H5_CONTRACT = listOf(
        // 页头
        ".mad-hd|padding:10px 16px",
        ".mad-hd|gap:10px",
        ".mad-hd|background:#fff",
        ".mad-hd|border-bottom:1px solid var(--border)",
        ".mad-hd h1|font-size:16px",
        ".mad-hd h1|font-weight:800",
        ".mad-hd h1|color:var(--navy)",
        ".mad-icon-btn|width:44px",                    // 44×44 最小点击区
        ".mad-icon-btn|height:44px",
        ".mad-icon-btn|border-radius:10px",
        ".mad-icon-btn|border:1px solid var(--border)",
        // 容器 / 滚动区
        ".mad-wrap|padding:14px 16px 40px",
        ".mad-wrap|max-width:720px",
        // 卡片 / 分组
        ".mad-card|border-radius:14px",
        ".mad-card|padding:14px 16px",
        ".mad-card|background:#fff",
        ".mad-card|border:1px solid var(--border)",
        // chip / 徽标
        ".mad-chip|font-size:12px",
        ".mad-chip|font-weight:600",
        ".mad-chip|padding:4px 10px",
        ".mad-chip|border-radius:999px",
        ".mad-chip|background:#f1f3f9",
        ".mad-chip|color:var(--text-2)",
        ".mad-chip.brand|background:var(--primary-light,#dbeafe)",
        ".mad-chip.brand|color:var(--primary-dark,#1d4ed8)",
        ".mad-chip.warn|background:#fdf3e2",
        ".mad-chip.warn|color:#92400e",
        ".mad-hid .b|font-size:11.5px",
        ".mad-hid .b|padding:3px 9px",
        ".mad-hid .b|background:#f1f3f9",
        ".mad-hid .b.w|background:#fdf3e2",
        ".mad-hid .b.w|color:#92400e",
        // 分区标题
        ".mad-sec|font-size:14.5px",
        ".mad-sec|font-weight:800",
        ".mad-sec|color:var(--navy)",
        ".mad-sec|margin:22px 2px 10px",
        ".mad-sub|font-size:12.5px",
        ".mad-sub|font-weight:700",
        ".mad-sub|color:var(--text-2)",
        ".mad-sub|margin:14px 2px 8px",
        ".mad-sub|gap:8px",
        // 列表项
        ".mad-item|min-height:52px",
        ".mad-item|padding:12px 16px",
        ".mad-item|margin-bottom:8px",
        ".mad-item|border-radius:12px",
        ".mad-item|background:#fff",
        ".mad-item|border:1px solid var(--border)",
        ".mad-item|gap:10px",
        ".mad-item:active|background:var(--bg)",
        ".mad-item>span.t|font-size:14.5px",
        ".mad-item>span.t|font-weight:600",
        ".mad-item>span.t|color:var(--navy)",
        ".mad-item .muted|font-size:12px",
        ".mad-item .muted|color:var(--text-3)",
        // hidden nav（收起区）
        ".mad-hid|padding:8px 2px",
        ".mad-hid|font-size:13px",
        ".mad-hid|color:var(--text-3)",
        ".mad-hid|gap:10px",
        // 说明 / 错误
        ".mad-note|font-size:12px",
        ".mad-note|line-height:1.7",
        ".mad-note|color:var(--text-3)",
        ".mad-note|margin-top:10px",
        ".mad-empty|padding:56px 20px",
        ".mad-empty|font-size:14px",
        ".mad-empty|color:var(--text-2)",
        ".mad-err|padding:12px 14px",
        ".mad-err|border-radius:10px",
        ".mad-err|font-size:12.5px",
        ".mad-err|line-height:1.7",
        ".mad-err|background:#fef3c7",
        ".mad-err|color:#92400e",
        ".mad-err|border:1px solid #fde68a",
        ".mad-err|margin-top:16px",
        // token
        "body|background:#f4f6fa",
        ":root|--primary:#2563eb",
        ":root|--navy:#0b1220",
        ":root|--text:#1e293b",
        ":root|--text-2:#475569",
        ":root|--text-3:#5b6a80",
        ":root|--border:#e2e8f0",
        ":root|--bg:#f8fafc",
        ":root|--primary-light:#dbeafe",
        ":root|--violet:#7c3aed",
        ":root|--orange-btn:#c2410c",
        ":root|--orange-strong:#9a3412",
        ":root|--orange-soft:#fff7ed",
        ":root|--green:#047857",
        ":root|--gradient:linear-gradient(120deg,#2563eb 0%,#7c3aed 100%)",
        ":root|--radius:14px",
        ".btn|min-height:48px",
        ".btn|border-radius:12px",
        ".btn|padding:0 26px",
        ".btn|font-size:16px",
        ".btn|font-weight:600",
        ".btn-blue|background:var(--gradient)",
        ".btn-outline|border-color:var(--border-control)",
        ".btn-outline|color:var(--navy)"
    )
}
