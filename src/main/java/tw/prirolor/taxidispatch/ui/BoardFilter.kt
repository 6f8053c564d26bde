/*
 * Each tab constant carries the label text shown for it.
 */
package tw.prirolor.taxidispatch.ui

/**
 * 看板上方的群組分類 Tab。
 */
enum class BoardFilter(val label: String) {
    PATCH_ORDER("派車單"),
    ALL("全部"),
    BULLETIN("公告"),
    OTHER("其他"),
}
