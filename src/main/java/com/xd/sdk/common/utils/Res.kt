/*
 * Resolves Android resources by name in the SDK's chosen language. init picks a locale from
 * LOCALES by index, and currentLocale falls back to the system language when none is set.
 * wrapInLocalizedContext applies that locale to a copy of a context, and the string lookups read
 * through that copy. A null context falls back to the Application from LifeUtil.
 */
package com.xd.sdk.common.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * 按 SDK 语言查找资源，资源按名称查找
 */
object Res {
    /**
     * setLanguage 的语言编号 0..13 对应的语言，其他值跟随系统
     */
    private val LOCALES = listOf(
        Locale("zh", "CN"), Locale("zh", "TW"), Locale("en", "US"), Locale("th", "TH"),
        Locale("in", "ID"), Locale("ko", "KR"), Locale("ja", "JP"), Locale("de", "DE"),
        Locale("fr", "FR"), Locale("pt", "BR"), Locale("es", "ES"), Locale("tr", "TR"),
        Locale("ru", "RU"), Locale("vi", "VN")
    )

    @Volatile
    private var locale: Locale? = null

    @JvmStatic
    fun init(lang: Int) {
        // An index outside 0..13, such as -1 or 14, clears the choice, so the system language is
        // used.
        locale = LOCALES.getOrNull(lang)
    }

    private fun currentLocale(): Locale {
        locale?.let { return it }
        val system = Locale.getDefault()
        // Tries an exact match first, then the first entry with the same language, then en_US. So
        // system pt_PT gives pt_BR, zh_HK gives zh_CN, and de_AT gives de_DE.
        return LOCALES.firstOrNull { it.language == system.language && it.country == system.country }
            ?: LOCALES.firstOrNull { it.language == system.language }
            ?: Locale("en", "US")
    }

    /**
     * SDK 语言，如 zh_CN、en_US
     */
    val lang: String
        /**
         * Renamed on the JVM because the explicit getLang() below would otherwise clash with the
         * getter's default name.
         */
        @JvmName("lang") get() = currentLocale().let { "${it.language}_${it.country}" }

    fun getLang(): String = lang

    @JvmStatic
    fun wrapInLocalizedContext(context: Context?): Context {
        val base = context ?: LifeUtil.getApp()
        val config = Configuration(base.resources.configuration)
        config.setLocale(currentLocale())
        // Returns a new context built from a copied configuration, so the original context's
        // locale is left unchanged.
        return base.createConfigurationContext(config)
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app's package.
     */
    private fun getIdentifier(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    @JvmStatic
    fun getStringResId(context: Context?, name: String): Int =
        getIdentifier(context ?: LifeUtil.getApp(), name, "string")

    /**
     * 找不到资源时返回空字符串
     */
    @JvmStatic
    fun getStringValue(context: Context?, name: String, vararg args: Any?): String {
        val localized = wrapInLocalizedContext(context)
        val id = getIdentifier(localized, name, "string")
        if (id == 0) {
            XDLogger.w("string resource not found: $name")
            return ""
        }
        // With arguments, the string is formatted through the localized context, e.g. "Code %d"
        // with 42 gives "Code 42".
        return if (args.isEmpty()) localized.getString(id) else localized.getString(id, *args)
    }

    @JvmStatic
    fun getViewId(context: Context, name: String): Int = getIdentifier(context, name, "id")

    @JvmStatic
    fun getLayoutId(context: Context, name: String): Int = getIdentifier(context, name, "layout")

    @JvmStatic
    fun getDrawable(context: Context, name: String): Int = getIdentifier(context, name, "drawable")

    @JvmStatic
    fun dip2px(context: Context?, dp: Float): Int =
        (dp * (context ?: LifeUtil.getApp()).resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
