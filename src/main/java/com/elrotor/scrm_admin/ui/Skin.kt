/*
 * Defines six fixed admin UI skins, each bundling a nav mode, tab keys, home layout, density, card
 * style, accent colors and a background tint strength. Companion lookups turn a stored key or a
 * role id into a skin and fall back to S2 when nothing matches. Role ids are trimmed and
 * upper-cased before lookup, so " sr-ops " resolves like "SR-OPS". activeSkin holds the skin in
 * effect; it is volatile, so a write on one thread is seen by readers on others.
 */
package com.elrotor.scrm_admin.ui

/**
 * 管理端 UI 皮肤 —— 6 套，每套定义导航、首页布局、密度、卡片样式、强调色与背景层次。
 */
enum class Skin(
    val key: String,
    val schemeCode: String,
    val label: String,
    val tagline: String,
    val navMode: NavMode,
    val tabKeys: List<String>,
    val homeMode: HomeMode,
    val density: Density,
    val cardStyle: CardStyle,
    /** 浅色 accent（强调） */
    val accentLight: Int,
    /** 深色 accent */
    val accentDark: Int,
    val accentOnSoft: Int,
    val accentOnSoftDark: Int,
    /** 背景层次 tint 浓度（0=零层次 .. 0.14=明显） */
    val accentTint: Float,
    /** 是否启用卡片阴影（仅 S2） */
    val cardShadow: Boolean,
    /** 适用场景备注 */
    val scene: String,
) {
    /**
     * S1 is the only entry with an empty tabKeys, so only it has mergesMineIntoHome true, and its
     * tint of 0 gives no background layering in either mode.
     */
    S1("s1", "S1", "秩序基线", "单页长滚动 · 无底部导航 · 与 H5 逐像素一致",
        NavMode.NONE, emptyList(), HomeMode.LINEAR_GROUPS, Density.H5_BASELINE, CardStyle.OUTLINED,
        SkinPalette.BLUE, SkinPalette.BLUE_D, SkinPalette.BLUE_SOFT, SkinPalette.BLUE_D, 0f, false,
        "合规审计 / 跨端对照 / 培训出示"),

    /**
     * S2 is DEFAULT and the only entry with cardShadow true.
     */
    S2("s2", "S2", "四区工作台", "4 级 Tab · 分区 + 折叠组 · 移动体验最佳（默认）",
        NavMode.FOUR, listOf("overview", "scrm", "platform", "mine"),
        HomeMode.QUAD, Density.MID_HIGH, CardStyle.OUTLINED,
        SkinPalette.BLUE, SkinPalette.BLUE_D, SkinPalette.BLUE_SOFT, SkinPalette.BLUE_D, 0.08f, true,
        "日常稳态运营（通用默认）"),

    /**
     * Tint 0.10 becomes 0.20 in dark mode through tintFor, which is then capped to 0.18.
     */
    S3("s3", "S3", "搜索中枢", "2 级 Tab · 常驻搜索 + 紧凑结果行 · 老手路径最短",
        NavMode.TWO, listOf("search", "mine"),
        HomeMode.SEARCH_HUB, Density.HIGH, CardStyle.OUTLINED_TIGHT,
        SkinPalette.TEAL, SkinPalette.TEAL_D, SkinPalette.TEAL_SOFT, SkinPalette.TEAL_D, 0.10f, false,
        "老手高频定位 / 数据高峰"),

    /**
     * Tint 0.14 doubles to 0.28 in dark mode and is capped to 0.18. The dark on-soft accent here
     * is a literal rather than a SkinPalette constant.
     */
    S4("s4", "S4", "卡片仪表盘", "4 级 Tab · 2 列磁贴网格 · 首屏给结论",
        NavMode.FOUR, listOf("overview", "customers", "scrm", "platform", "mine"),
        HomeMode.BENTO, Density.MID_LOW, CardStyle.TILE,
        SkinPalette.VIOLET, SkinPalette.VIOLET_D, SkinPalette.VIOLET_SOFT, 0xFFB59EFB.toInt(), 0.14f, false,
        "经营复盘 / 大促冲刺 / 对外演示"),

    /**
     * Tint 0.06 doubles to 0.12 in dark mode, which stays under the cap.
     */
    S5("s5", "S5", "密集名录", "4 级 Tab · 表头 + 斑马纹 · 一屏 12–16 行",
        NavMode.FOUR, listOf("register", "customers", "scrm", "platform", "mine"),
        HomeMode.REGISTER, Density.ULTRA, CardStyle.NONE_DIVIDER,
        SkinPalette.SLATE, SkinPalette.SLATE_D, SkinPalette.SLATE_SOFT, SkinPalette.SLATE_D, 0.06f, false,
        "批量审核 / 指派 / 值班台"),

    /**
     * The semicolon after this last entry ends the entry list, so members can follow.
     */
    S6("s6", "S6", "流转时间轴", "3 级 Tab · 点 + 线 + 事件卡 · 交接成本极低",
        NavMode.THREE, listOf("flow", "scrm", "mine"),
        HomeMode.TIMELINE, Density.MID, CardStyle.OUTLINED,
        SkinPalette.INDIGO, SkinPalette.INDIGO_D, SkinPalette.INDIGO_SOFT, 0xFF919BF9.toInt(), 0.12f, false,
        "值班清队列 / 风控复核 / 早晚班交接");

    /** 无 Tab 的皮肤把「我的」并入首页 */
    val mergesMineIntoHome: Boolean get() = tabKeys.isEmpty()

    companion object {
        // byKey, recommendFor and the daily-operations scene preset all resolve to this value.
        val DEFAULT: Skin = S2

        /** 未命中的 key 回退到默认 */
        fun byKey(k: String?): Skin = entries.find { it.key == k } ?: DEFAULT

        /** 角色默认推荐皮肤。未覆盖角色 → 默认 [DEFAULT]。 */
        private val ROLE_RECOMMEND = mapOf(
            "SR-ADMIN" to S4,   // 管理员：首屏给结论，便于复盘与汇报
            "SR-DA"    to S5,   // 数据分析：成批核对数据，列对齐利于纵向比对
            "SR-OPS"   to S5,   // 运营专员：批量审核/指派/维护，密度优先
            "SR-CS"    to S6,   // 客服专员：值班清队列 + 早晚班交接
            "SR-RO"    to S1,   // 只读访客：与网页端逐像素一致，便于对照与出示
        )

        /** 角色推荐理由（展示用） */
        private val ROLE_REASON = mapOf(
            "SR-ADMIN" to "管理员：首屏给结论，便于复盘与汇报",
            "SR-DA"    to "数据分析师：成批核对数据，列对齐利于纵向比对",
            "SR-OPS"   to "运营专员：批量审核/指派/维护，密度优先",
            "SR-CS"    to "客服专员：值班清队列 + 早晚班交接",
            "SR-RO"    to "只读访客：与网页端逐像素一致，便于对照与出示",
        )

        /** 场景预设模板 */
        val SCENE_PRESETS: List<Pair<String, Skin>> = listOf(
            "日常运营" to DEFAULT,
            "数据高峰批量" to S5,
            "值班交接" to S6,
            "演示复盘" to S4,
            "合规期出示" to S1,
        )

        // A null id becomes "", which is never a map key, so null, blank and unmapped roles all
        // get DEFAULT. No role maps to S2, so a DEFAULT result here always means no role match.
        fun recommendFor(roleId: String?): Skin =
            ROLE_RECOMMEND[roleId?.trim()?.uppercase() ?: ""] ?: DEFAULT

        // Uses the same normalisation as recommendFor, so both agree on which ids count as mapped.
        fun hasRoleRecommendation(roleId: String?): Boolean =
            ROLE_RECOMMEND.containsKey(roleId?.trim()?.uppercase() ?: "")

        // An unmapped or null role yields an empty string, not null.
        fun reasonFor(roleId: String?): String =
            ROLE_REASON[roleId?.trim()?.uppercase() ?: ""] ?: ""
    }
}

/**
 * 当前生效的皮肤，由 [SkinState] 读写。
 */
@Volatile
internal var activeSkin: Skin = Skin.DEFAULT
