package com.xd.sdk.core.ui

import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.xd.sdk.common.utils.ActivityUtils
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.XDEdgeToEdgeUtil
import com.xd.sdk.common.utils.XDLogger

/**
 * XD SDK dialog base.
 *
 * - Keeps the host activity's system bar visibility and cutout mode.
 * - Sizes the dialog window with a transparent background.
 * - Inflates content with localized resources.
 * - Prevents black-screen-on-back inside Unity.
 */
abstract class BaseDialogFragment : DialogFragment() {
    /**
     * Filled on the first getLocalizedResources call and never reset, so this instance keeps the
     * locale it first saw.
     */
    private var mLocalizedResources: Resources? = null

    /**
     * Inflate the layout resource ID for the dialog.
     */
    abstract fun getLayoutResId(): Int

    /**
     * Initialize dialog-internal views.
     */
    abstract fun initView(view: View)

    /**
     * onStart runs on every restart. This flag keeps setupWindowStyle from reapplying bar and
     * cutout settings.
     */
    private var isSetupWindowStyle = false
    private var isNavigationBarsHide = false
    private var isStatusBarsHide = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle MUST be called before onCreateDialog
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert)

        // Measure the initial state of system bars.
        activity?.window?.decorView?.let { decorView ->
            val insets = ViewCompat.getRootWindowInsets(decorView)
            // Bars count as hidden only when insets exist and report invisible. Null insets (decor
            // not yet attached) count as visible.
            isStatusBarsHide =
                insets?.isVisible(WindowInsetsCompat.Type.statusBars()) == false

            val navInsets = ViewCompat.getRootWindowInsets(decorView)
            isNavigationBarsHide =
                navInsets?.isVisible(WindowInsetsCompat.Type.navigationBars()) == false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate inside a localized context so string resources resolve to the SDK locale.
        val localizedContext = Res.wrapInLocalizedContext(inflater.context)
        // The cloned inflater keeps the original factories but resolves layout resources through
        // the localized context.
        val localizedInflater = inflater.cloneInContext(localizedContext)
        return localizedInflater.inflate(getLayoutResId(), container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val localizedActivity = activity
        // Uses the theme set by setStyle in onCreate. Overriding onBackPressed routes the back key
        // to onDialogBackPressed instead of the default cancel.
        val dialog = object : Dialog(localizedActivity, theme) {
            override fun onBackPressed() {
                onDialogBackPressed()
            }
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // A failure in the superclass step is logged and swallowed so the dialog still comes up.
        runCatching { super.onActivityCreated(savedInstanceState) }
            .onFailure { XDLogger.w("onActivityCreated error: ${it.message}") }
    }

    override fun onStart() {
        // Runs before super.onStart, which shows the dialog, so the window already has its size
        // and style when it first appears.
        setupDialogSize()
        super.onStart()
        // Adapt to the special status-bar-blocking device.
        adapterPhoneCompatibility()
    }

    override fun onResume() {
        super.onResume()
        // Adapt to black-screen-on-back inside Unity.
        adapterBlackScreenOnUnity()
    }

    /**
     * commitAllowingStateLoss does not throw after onSaveInstanceState, but the added fragment may
     * be absent after state restore.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        // Allow state-loss during transactions so SDK UI still functions.
        internalShowAllowingStateLoss(manager, tag)
    }

    private fun getLocalizedResources(): Resources {
        return mLocalizedResources ?: run {
            val localizedContext = Res.wrapInLocalizedContext(activity)
            val resources = localizedContext.resources
            mLocalizedResources = resources
            resources
        }
    }

    /**
     * Get localized string resource.
     * Automatically uses the SDK's current locale setting.
     *
     * @param resId String resource ID
     * @return Localized string
     */
    fun getLocalizedString(@StringRes resId: Int): String {
        return getLocalizedResources().getString(resId)
    }


    /**
     * Set dialog window size.
     *
     * @param width Window width, default MATCH_PARENT
     * @param height Window height, default MATCH_PARENT
     */
    protected open fun setupDialogSize(
        width: Int = WindowManager.LayoutParams.MATCH_PARENT,
        height: Int = WindowManager.LayoutParams.MATCH_PARENT
    ) {
        // No window changes while the host activity is finishing or gone.
        if (ActivityUtils.isActivityNotAlive(activity)) return
        dialog?.window?.let { window ->
            setupWindowStyle()

            // Reassigning the attributes is what pushes the new size to the window.
            window.attributes = window.attributes?.apply {
                this.width = width
                this.height = height
            }

            // Make the dialog window background transparent.
            window.setBackgroundDrawable(ColorDrawable(0))
        }
        // Disable outside-touch dismissal.
        dialog?.setCanceledOnTouchOutside(false)
    }

    /**
     * Back-press handler.
     */
    protected open fun onDialogBackPressed() {
        // The state-loss variant keeps a back press after onSaveInstanceState from throwing.
        dismissAllowingStateLoss()
    }

    private fun internalShowAllowingStateLoss(manager: FragmentManager?, tag: String?) {
        // Mark the fragment as shown via reflection, then add it allowing state loss.
        try {
            // Sets the private DialogFragment flags that show() would set. If a field is missing,
            // only a stack trace is printed and the fragment is still added.
            val mDismissed =
                DialogFragment::class.java.getDeclaredField("mDismissed")
            mDismissed.isAccessible = true
            mDismissed[this] = false
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        try {
            val mShownByMe =
                DialogFragment::class.java.getDeclaredField("mShownByMe")
            mShownByMe.isAccessible = true
            mShownByMe[this] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // With a null manager nothing is added and the dialog is not shown.
        manager?.beginTransaction()?.let {
            it.add(this, tag)
            it.commitAllowingStateLoss()
        }
    }

    /**
     * Clears the decor view padding so the dialog content isn't offset.
     */
    private fun adapterPhoneCompatibility() {
        // Runs on every onStart, so any padding the system puts on the decor view is cleared each
        // time.
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
    }

    /**
     * Fix back-stack black-screen bug inside Unity apps.
     */
    private fun adapterBlackScreenOnUnity() {
        // Sends the host activity a focus-gained event on every resume while it is alive.
        activity?.takeIf { ActivityUtils.isActivityAlive(it) }?.onWindowFocusChanged(true)
    }

    /**
     * Apply the host activity's display cutout mode and system bar visibility to the dialog window.
     * Runs only once.
     */
    private fun setupWindowStyle() {
        if (isSetupWindowStyle) return
        dialog?.window?.let { window ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (window.attributes != null) {
                    // Copies the host's cutout mode. If the host window is unavailable, it falls
                    // back to the default mode.
                    window.attributes.layoutInDisplayCutoutMode =
                        activity?.window?.attributes?.layoutInDisplayCutoutMode ?: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                }
                // Reassignment is needed for the cutout change to take effect.
                window.attributes = window.attributes
            }
            val windowInsetsController =
                WindowCompat.getInsetsController(window, window.decorView)!!
            // Hide the status bar if the host activity was hidden.
            if (isStatusBarsHide) {
                windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
            }
            // Hide the navigation bar if the host activity was hidden.
            if (isNavigationBarsHide) {
                windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
            }
            // Show hidden system bars transiently on swipe.
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Edge-to-edge compatibility.
            XDEdgeToEdgeUtil.enableEdgeToEdge(window)
        }
        // Set after the first pass so later onStart calls leave the applied window style alone.
        isSetupWindowStyle = true
    }
}
