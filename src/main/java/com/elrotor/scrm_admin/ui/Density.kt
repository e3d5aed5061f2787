/*
 * Defines preset spacing profiles, each giving a minimum row height, item gap, section gap and
 * padding in dp, plus a display label.
 */
package com.elrotor.scrm_admin.ui

enum class Density(val rowMinDp: Int, val gapDp: Int, val secGapDp: Int, val padDp: Int, val label: String) {
    H5_BASELINE(52, 8, 22, 14, "H5 基线"),
    MID_LOW    (56, 14, 22, 14, "中低"),
    MID_HIGH   (52, 12, 18, 12, "中高"),
    HIGH       (46, 10, 14, 10, "高"),
    ULTRA      (40, 10, 10, 10, "极高"),
    MID        (54, 13, 20, 13, "中")
}
