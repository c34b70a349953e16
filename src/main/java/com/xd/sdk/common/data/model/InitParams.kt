/*
 * Startup settings built only through the nested Builder, since the constructor is private;
 * newBuilder returns a fresh Builder, setters chain via apply, and build copies the current
 * values.
 */
package com.xd.sdk.common.data.model

import org.json.JSONObject

class InitParams private constructor(
    val lang: Int?,
    val channelName: String,
    val packageType: PackageType,
    val dbProperties: JSONObject?,
) {

    class Builder {
        private var lang: Int? = null
        /**
         * setChannelName accepts null, but build turns null into an empty string, so
         * InitParams.channelName is never null.
         */
        private var channelName: String? = ""
        private var packageType: PackageType = PackageType.Normal

        private var dbProperties: JSONObject? = null

        fun setLanguage(lang: Int) = apply {
            this.lang = lang
        }

        fun setPackageType(packageType: PackageType) = apply {
            this.packageType = packageType
        }

        fun setChannelName(channelName: String?) = apply {
            this.channelName = channelName
        }

        fun setDBProperties(dbProperties: JSONObject?) = apply {
            this.dbProperties = dbProperties
        }

        /**
         * Each call makes a new instance, so later setter calls leave instances already built
         * unchanged.
         */
        fun build(): InitParams {
            return InitParams(
                lang,
                channelName ?: "",
                packageType,
                dbProperties
            )
        }
    }

    companion object {

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

}
