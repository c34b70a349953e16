/*
 * Turns the error data of a failed account request into a dialog or a web page and reports the
 * user's choice through the given negative and positive callbacks. Email-conflict errors are read
 * from errorDataMap into an EmailExistsErrorInfo. A string resource is then formatted with that
 * data, its email is colored green, and the text is shown in an AccountSimpleContentDialog.
 * Cooling-off errors become a CancellationCoolingOffPeriodTips whose positive button calls
 * cancelDeleteAccount. Real-name errors open the url found in the error map as a web page.
 */
package com.xd.sdk.account.utils

import android.app.Activity
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.xd.sdk.account.entity.CancellationCoolingOffPeriodTips
import com.xd.sdk.account.ui.AccountSimpleContentDialog
import com.xd.sdk.common.R
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.widget.AbstractAlertDialog
import com.xd.sdk.common.widget.XDCommonDialog
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.web.WebRequest
import com.xd.sdk.web.bean.WebParams
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray

object ErrorHandler {

    /**
     * Chooses the title and tips resource by bizCode. Other codes, a null activity or an empty or
     * null errorDataMap show nothing and call neither callback.
     */
    fun handleAccountError(activity: Activity?, networkError: NetworkError, negativeFunc: () -> Unit, positiveFunc: () -> Unit) {
        val errorInfo = networkError.errorDataMap?.takeIf { it.isNotEmpty() } ?: return
        val emailExistsErrorInfo = convertEmailExistsErrorInfo(errorInfo)
        if (40021 == networkError.bizCode) {
            activity?.let {
                val title = Res.getStringValue(it, "xdg_email_not_verified")
                // The first email is the text to highlight, and the remaining values fill the
                // resource's format arguments in order.
                val contentSS = generateContent4LoginBlackError(
                    it,
                    "xdg_user_email_not_verified_tips",
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName,
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName
                )
                showEmailExistsErrorDialog(it, title, contentSS, negativeFunc, positiveFunc)
            }
        } else if (40901 == networkError.bizCode) {
            activity?.let {
                val title = Res.getStringValue(it, "xdg_account_exist")
                val contentSS = generateContent4LoginBlackError(
                    it,
                    "xdg_user_email_conflict_tips",
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName,
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.conflicts
                )
                showEmailExistsErrorDialog(it, title, contentSS, negativeFunc, positiveFunc)
            }
        } else if (40902 == networkError.bizCode) {
            activity?.let {
                val title = Res.getStringValue(it, "xdg_account_exist")
                val contentSS = generateContent4LoginBlackError(
                    it,
                    "xdg_user_email_login_type_conflict_tips",
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName,
                    emailExistsErrorInfo.email,
                    emailExistsErrorInfo.loginTypeName,
                    emailExistsErrorInfo.conflicts
                )
                showEmailExistsErrorDialog(it, title, contentSS, negativeFunc, positiveFunc)
            }
        }
    }

    fun handleCancellationCoolingOffPeriodError(activity: Activity?, networkError: NetworkError, negativeFunc: () -> Unit, positiveFunc: () -> Unit) {
        // Mapping to JSON and back turns the loosely typed map into the tips class. A parse
        // failure is only logged, so no dialog appears and neither callback runs.
        val errorInfo = networkError.errorDataMap?.takeIf { it.isNotEmpty() } ?: return
        try {
            val error = GsonUtils.json2Obj(
                GsonUtils.obj2Json(errorInfo),
                CancellationCoolingOffPeriodTips::class.java
            )
            error?.let {
                showCancellationCoolingOffPeriodDialog(activity, it, negativeFunc, positiveFunc)
            }
        } catch (e: Exception) {
            XDLogger.e("handleCancellationCoolingOffPeriodError error: ${e.message}")
        }
    }

    fun handleUnrealNameError(activity: Activity?, errorInfo: Map<String, Any?>?, negativeFunc: () -> Unit, positiveFunc: () -> Unit) {
        if (errorInfo.isNullOrEmpty()) return
        val url: String? = runCatching {
            // The url is read only when "extra" is a HashMap holding a String "url". Any other
            // shape yields null and leads to negativeFunc.
            val extra = errorInfo["extra"] as? HashMap<*, *>
            extra?.get("url") as? String
        }.getOrNull()
        if (!url.isNullOrEmpty()) {
            // With a url but a null activity, no page opens and neither callback is called.
            activity?.let {
                WebRequest.openWebPage(WebParams.newBuilder().activity(it).url(url).build()
                ) { code, params ->
                    if (code == 0 && params != null
                        && (params["success"] == true)) {
                            positiveFunc()
                        } else {
                            // Any other close of the page counts as cancelled
                            negativeFunc()
                    }
                }
            }
        } else {
            negativeFunc()
        }
    }

    /**
     * Missing or non-String fields become empty strings, and any exception while parsing conflicts
     * makes all three fields empty.
     */
    private fun convertEmailExistsErrorInfo(errorInfo: Map<String, Any?>): EmailExistsErrorInfo {
        return try {
            val loginType = errorInfo["loginType"] as? String ?: ""
            val email = errorInfo["email"] as? String ?: ""
            val conflicts = errorInfo["conflicts"]?.let {
                val jsonArray = JSONArray(it)
                val conflictText = StringBuilder()
                for (i in 0 until jsonArray.length()) {
                    // Joins each element's loginType with "/": [{loginType:A},{loginType:B}] gives
                    // "A/B".
                    conflictText.append((jsonArray.getJSONObject(i).opt("loginType")))
                    if (i != jsonArray.length() - 1) {
                        conflictText.append("/")
                    }
                }
                conflictText.toString()
            } ?: ""
            EmailExistsErrorInfo(loginType, email, conflicts)
        } catch (e: Exception) {
            EmailExistsErrorInfo("", "", "")
        }
    }

    private fun showEmailExistsErrorDialog(activity: Activity, title: String, contentSS: SpannableString?, negativeFunc: () -> Unit, positiveFunc: () -> Unit) {
        val rightText = Res.getStringValue(activity, "xdg_already_known")
        // The left button text is null, while both the right button and closing the dialog call
        // positiveFunc.
        val tipsDialog = AccountSimpleContentDialog.newInstance(title, contentSS, null, rightText, object : AbstractAlertDialog.AlertClickCallback{
            override fun onLeftClick() {
                negativeFunc.invoke()
            }
            override fun onRightClick() {
                positiveFunc.invoke()
            }
            override fun onCloseClick() {
                positiveFunc.invoke()
            }
        })
        tipsDialog.show(activity.fragmentManager, AccountSimpleContentDialog.TAG)
    }

    /**
     * Only the first occurrence of matchString is colored. If it is not in the formatted text,
     * indexOf gives -1, setSpan throws, and the method returns null.
     */
    private fun generateContent4LoginBlackError(activity: Activity, resName: String, matchString: String?, vararg formatValue: String): SpannableString? {
        var contentSS: SpannableString? = null
        try {
            val content = Res.getStringValue(activity, resName, *formatValue)
            contentSS = SpannableString(content)
            matchString?.let {
                val startIndex = content.indexOf(it)
                contentSS.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(activity, R.color.tds_font_green)),
                    startIndex, startIndex + it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } catch (e: Exception) {
            contentSS = null
        }
        return contentSS
    }

    /**
     * Null text fields become empty strings. Both the negative button and the other negativeFunc
     * slot call negativeFunc. The positive button starts the cancel-deletion request only when
     * activity is non-null.
     */
    private fun showCancellationCoolingOffPeriodDialog(activity: Activity?, error: CancellationCoolingOffPeriodTips, negativeFunc: () -> Unit, positiveFunc: () -> Unit) {
        val title = error.title ?: ""
        val content = error.content ?: ""
        val negativeBtn = error.negativeButton ?: ""
        val positiveBtn = error.positiveButton ?: ""
        // Set once the dialog has been created, so the request callback can close it
        var dialogHolder: XDCommonDialog? = null
        val dialog =
            XDCommonDialog.newInstance(title, content, true, negativeBtn, positiveBtn, negativeFunc, negativeFunc) {
                activity?.let { act ->
                    AccountApiManager.cancelDeleteAccount()
                        .doOnSubscribe { showLoading(act) }
                        .doFinally {
                            // Hides the loading shown at subscribe whether the request succeeds or
                            // fails.
                            LoadingManager.dismissLoading()
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : NetworkObserver<Boolean>() {
                            override fun onRequestSuccess(data: Boolean) {
                                // dialogHolder is assigned right after show, before this
                                // asynchronous callback can run, so the dialog is closed only when
                                // the request succeeds.
                                dialogHolder?.dismissAllowingStateLoss()
                                positiveFunc()
                            }
                            override fun onRequestFailure(networkError: NetworkError) {
                                // On failure the dialog stays open so the user can retry or
                                // cancel.
                                ToastUtils.showShort(act, networkError.errorMsg ?: "unknown error")
                            }
                        })
                }
                true
            }
        // With a null activity or a dialog that is already added, nothing is shown.
        activity?.fragmentManager?.let { fragmentManager ->
            if (!dialog.isAdded) {
                dialog.show(fragmentManager, "XDCommonDialog")
            }
        }
        dialogHolder = dialog
    }

}
