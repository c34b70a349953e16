package com.xd.sdk.account.base

/**
 * The host of a sign-in task: start runs the task, destroy releases it.
 */
interface ISignInLifecycle {
    fun start()

    fun destroy()
}
