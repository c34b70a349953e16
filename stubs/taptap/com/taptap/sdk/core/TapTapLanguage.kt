// Stand-in for the TapTap SDK v4 languages (the maker's SDK): the ones the wrapper maps to.
package com.taptap.sdk.core

enum class TapTapLanguage {
    AUTO, DE, EN, ES, FR, ID, JA, KO, PT, RU, TH, TR, VI, ZH_HANS, ZH_HANT
}
