package com.xd.sdk.account.v2.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.xd.sdk.account.v2.bean.AreaCodeInfo
import com.xd.sdk.common.utils.UIUtils

/**
 * The area-code list under the phone number field: one row per area code, the selected one in
 * orange. Choosing a row marks it as the only selected item of the shared list, reports it and
 * closes the window. The focus listener hears true while the window shows and false once it closes.
 */
class PhoneAreaSelectorWindow(
    private val activity: Activity,
    private val anchor: View,
    private val list: ArrayList<AreaCodeInfo>
) {
    private var onItemSelected: ((AreaCodeInfo) -> Unit)? = null
    private var onFocusChange: ((Boolean) -> Unit)? = null
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val popupWindow = PopupWindow(
        ScrollView(activity).apply {
            setBackgroundColor(Color.WHITE)
            addView(rows)
        },
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        true
    ).apply {
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
        isOutsideTouchable = true
        setOnDismissListener { onFocusChange?.invoke(false) }
    }

    fun setOnItemSelectedListener(listener: (AreaCodeInfo) -> Unit) {
        onItemSelected = listener
    }

    fun setOnFocusChangeListener(listener: (Boolean) -> Unit) {
        onFocusChange = listener
    }

    fun show() {
        if (activity.isFinishing || popupWindow.isShowing) return
        rows.removeAllViews()
        list.forEach { info ->
            rows.addView(TextView(activity).apply {
                text = "${info.areaCodeName} ${info.regionName ?: ""}".trim()
                gravity = Gravity.CENTER_VERTICAL
                setPadding(UIUtils.dp2px(12f), 0, UIUtils.dp2px(12f), 0)
                height = UIUtils.dp2px(40f)
                setTextColor(if (info.isSelected) Color.parseColor("#FF6600") else Color.parseColor("#222222"))
                setOnClickListener {
                    list.forEach { it.isSelected = it === info }
                    onItemSelected?.invoke(info)
                    popupWindow.dismiss()
                }
            })
        }
        popupWindow.width = anchor.width.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = if (list.size > 5) UIUtils.dp2px(200f) else ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAsDropDown(anchor)
        onFocusChange?.invoke(true)
    }
}
