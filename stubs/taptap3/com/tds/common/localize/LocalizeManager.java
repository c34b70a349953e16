// Stand-in for the TapTap SDK v3 language setting (the maker's SDK): keeps the game's language.
package com.tds.common.localize;

public class LocalizeManager {
    private static TapLanguage gameLanguage = TapLanguage.AUTO;

    public static void changeGameSelectedLanguage(TapLanguage language) {
        gameLanguage = language;
    }
}
