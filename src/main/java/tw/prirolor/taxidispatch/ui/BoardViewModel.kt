/*
 * Adds a message check that needs both a RAW type and a parsable short code.
 */
package tw.prirolor.taxidispatch.ui

import tw.prirolor.taxidispatch.ai.LocalClassifier
import tw.prirolor.taxidispatch.data.Message

/**
 * 疑似派車單的判定 — messageType=RAW 且能從原文解析出短碼才算。
 */
fun Message.isSuspectedOrder(): Boolean {
    // Any other type returns false before the parser runs.
    if (messageType != "RAW") return false
    return LocalClassifier.extractShortOrigin(rawText) != null
}
