package com.xd.sdk.core.ui

import android.app.Activity
import android.os.Bundle

/**
 * Activity 基类：设置布局后调用 initView
 */
abstract class BaseActivity : Activity() {

    abstract fun getLayoutResId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        initView()
    }
}
