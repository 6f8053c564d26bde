/*
 * A segment is either literal text or a variable named by key.
 */
package tw.prirolor.taxidispatch.ui

sealed class Seg {
    data class Txt(val text: String) : Seg()
    data class Var(val key: String) : Seg()
}
