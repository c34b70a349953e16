/*
 * Implements License on XDTapLicense and turns each TapTap callback into a small JSON object built
 * from a Kotlin map with GsonUtils. The request methods check their inputs first. On a null
 * activity or a missing argument they only log an error and return, so no callback follows for
 * that attempt.
 */
package com.xd.sdk.taptap.bridge.license

import android.app.Activity
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.taptap.XDTapLicense

internal class LicenseImpl : License {
    override fun registerLicenseCallback(callback: ((String) -> Unit)?) {
        XDTapLicense.registerLicenseCallback( object: TapTapLicenseCallback {
            // Only onLicenseSuccess is overridden, so the callback receives {"success":true} and
            // nothing else from this listener.
            override fun onLicenseSuccess() {
                callback?.invoke(
                    GsonUtils.obj2Json(
                        mapOf(
                            "success" to true
                        )
                    )
                )
            }
        } )
    }

    override fun checkLicense(activity: Activity?, forceCheck: Boolean) {
        if (activity == null) {
            XDLogger.e("[TapTapLicense] checkLicense failed, activity is null")
            return
        }
        XDTapLicense.checkLicense(activity, forceCheck)
    }

    override fun registerDLCCallback(callback: ((String) -> Unit)?) {
        XDTapLicense.registerDLCCallback( object: TapTapDLCCallback {
            // Purchase events are nested under "purchaseResult". For example, skuId "a" with
            // status 1 gives {"purchaseResult":{"skuId":"a","status":1}}, which the one DLC
            // callback can tell apart from query results.
            override fun onPurchaseResult(skuId: String, status: Int) {
                callback?.invoke(
                    GsonUtils.obj2Json(
                        mapOf(
                            "purchaseResult" to mapOf(
                                "skuId" to skuId,
                                "status" to status
                            )
                        )
                    )
                )
            }

            // A null resultList is sent as an empty map, so the JSON always holds a resultList
            // object, e.g. {"queryResult":{"resultCode":0,"resultList":{}}}.
            override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) {
                callback?.invoke(
                    GsonUtils.obj2Json(
                        mapOf(
                            "queryResult" to mapOf(
                                "resultCode" to resultCode,
                                "resultList" to (resultList ?: emptyMap<String, Int>())
                            )
                        )
                    )
                )
            }
        } )
    }

    override fun queryDLC(
        activity: Activity?,
        skuList: MutableList<String>?
    ) {
        if (activity == null) {
            XDLogger.e("[TapTapLicense] queryDLC failed, activity is null")
            return
        }
        if (skuList == null) {
            XDLogger.e("[TapTapLicense] queryDLC failed, skuList is null")
            return
        }
        XDTapLicense.queryDLC(activity, skuList)
    }

    override fun purchaseDLC(
        activity: Activity?,
        skuId: String?
    ) {
        if (activity == null) {
            XDLogger.e("[TapTapLicense] purchaseDLC failed, activity is null")
            return
        }
        // Unlike queryDLC, which passes on an empty skuList, an empty skuId is rejected as well as
        // a null one.
        if (skuId.isNullOrEmpty()) {
            XDLogger.e("[TapTapLicense] purchaseDLC failed, skuId is null or empty")
            return
        }
        XDTapLicense.purchaseDLC(activity, skuId)
    }
}
