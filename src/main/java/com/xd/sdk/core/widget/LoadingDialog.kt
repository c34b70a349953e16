/*
 * Shows a small spinning indicator as a dialog fragment. The image view in the layout runs a
 * rotating animation that is loaded once, on first use. The window leaves the screen behind it
 * undimmed, and the dialog is forced to a fixed square size. Back presses close it only when it
 * was built through newInstance with cancellable set to true, and the animation is cancelled when
 * the view is destroyed.
 */
package com.xd.sdk.core.widget

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import com.xd.sdk.common.R
import com.xd.sdk.common.utils.UIUtils
import com.xd.sdk.core.ui.BaseDialogFragment

/**
 * Loading加载框
 */
class LoadingDialog : BaseDialogFragment() {

    /**
     * Set only by newInstance; when false, back presses do nothing.
     */
    private var isCancellable = false

    // 首次使用时加载旋转动画
    private val loadingAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(activity, R.anim.xd_anim_loading).apply {
            interpolator = LinearInterpolator()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.xd_dialog_loading
    }

    override fun initView(view: View) {
        val ivLoading: ImageView? = view.findViewById(R.id.iv_loading)
        // If the layout has no view with this id, no animation starts.
        ivLoading?.startAnimation(loadingAnimation)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

    override fun onDialogBackPressed() {
        if (isCancellable) {
            super.onDialogBackPressed()
        }
    }

    override fun setupDialogSize(width: Int, height: Int) {
        // Ignores the requested width and height; both sides become 60 dp converted to pixels.
        val size = UIUtils.dp2px(60f)
        super.setupDialogSize(size, size)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loadingAnimation.cancel()
    }

    companion object {
        fun newInstance(cancellable: Boolean = false): LoadingDialog =
                LoadingDialog().apply {
                    isCancellable = cancellable
                }
    }
}
