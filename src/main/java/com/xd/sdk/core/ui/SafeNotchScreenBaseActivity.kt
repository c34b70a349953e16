package com.xd.sdk.core.ui

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.xd.sdk.common.R

/**
 * Activity base with built-in edge-to-edge safe-area compensation.
 *
 * Usage:
 * 1. Just implement `initView` to inflate the activity layout.
 * 2. Avoid setting `android:fitsSystemWindows=true` in subclasses — the root container applies the inset padding.
 */
abstract class SafeNotchScreenBaseActivity : BaseActivity() {

    /**
     * Null until initView() has looked up the root container.
     */
    protected var flRootContainer: FrameLayout? = null


    override fun getLayoutResId(): Int = R.layout.activity_safe_notch_screen_base


    /**
     * Inflate activity content layout.
     */
    abstract fun getContentLayoutResId(): Int
    /**
     * Initialize view.
     * Called with the inflated content view before it is added to the root container.
     */
    abstract fun initView(contentView: View)


    /**
     * Order matters: the subclass sees the content view before it is attached, and the inset
     * listener is installed last.
     */
    override fun initView() {
        flRootContainer = findViewById(R.id.fl_root_container)

        // Create target UI layout
        val targetView = layoutInflater.inflate(getContentLayoutResId(),flRootContainer,false)
        // Initialization View processing
        initView(targetView)
        // Add targetView to root container
        flRootContainer?.addView(targetView)
        // Initialize some special notch screen compatibility processing
        initSpecialDisplay()
    }


    private fun initSpecialDisplay() {
        flRootContainer?.let { rootContainer ->
            ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, windowInsets ->
                val systemBars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                )
                // Each side gets the larger of the system bar and cutout inset. For example, a
                // 63px status bar and an 80px top cutout give 80px top padding.
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                // Insets are passed on unconsumed, so a child using fitsSystemWindows would add
                // the same offset again.
                windowInsets
            }
        }

    }




}
