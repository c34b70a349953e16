// Stand-in for the TapTap SDK v4 DLC result callback (the maker's SDK).
package com.taptap.sdk.license

interface TapTapDLCCallback {
    fun onPurchaseResult(skuId: String, status: Int)

    fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?)
}
