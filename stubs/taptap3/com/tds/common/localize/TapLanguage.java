// Stand-in for the TapTap SDK v3 languages (the maker's SDK): the ones the wrapper maps to.
package com.tds.common.localize;

public enum TapLanguage {
    AUTO, DE, EN, ES, FR, ID, JA, KO, PT, RU, TH, TR, VI, ZH_HANS, ZH_HANT
}
