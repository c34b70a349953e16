/*
 * A closed set of language choices as singleton objects, so a when over them can be exhaustive
 * without an else branch.
 */
package com.xd.sdk.taptap.wrapper.model

sealed interface LanguageWrapper {
    object ZH_CN : LanguageWrapper
    object ZH_TW : LanguageWrapper
    object DE : LanguageWrapper
    object EN : LanguageWrapper
    object ES : LanguageWrapper
    object FR : LanguageWrapper
    object ID : LanguageWrapper
    object JP : LanguageWrapper
    object KR : LanguageWrapper
    object PT : LanguageWrapper
    object RU : LanguageWrapper
    object TH : LanguageWrapper
    object TR : LanguageWrapper
    object VI : LanguageWrapper
    /**
     * AUTO is the default language in Config.
     */
    object AUTO : LanguageWrapper
}
