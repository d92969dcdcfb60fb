/*
 * Groups arcade games into categories, each with a Persian display label.
 */
package ir.velmenia.client.ui.screens

enum class ArcadeGameCategory(val labelFa: String) {
    ALL("همه (۳۲ بازی)"),
    BODY_HAND("بدن و دست (۱۱)"),
    FACE_SPEECH("صورت ۴۷۸ و گفتار (۱۱)"),
    BALANCE_TOUCH("تعادل و فکری (۱۰)")
}
