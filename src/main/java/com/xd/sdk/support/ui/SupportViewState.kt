/*
 * States that SupportViewModel emits: loading on and off, then either the page address or the
 * request's error.
 */
package com.xd.sdk.support.ui

internal sealed class SupportViewState {
    data class Loading(val isLoading: Boolean) : SupportViewState()

    data class GetSupportUrlSuccess(val url: String) : SupportViewState()

    data class GetSupportUrlError(val error: Throwable) : SupportViewState()
}
