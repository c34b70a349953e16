/*
 * The states the dashboard view model publishes: a loading flag, a ready code, or an error.
 */
package com.xd.sdk.account.v2.ui.userdashboard

sealed interface UserDashboardViewState {

    data class Loading(val isLoading: Boolean) : UserDashboardViewState

    data class LoadTokenSessionWeb(val authCode: String?) : UserDashboardViewState

    data class Error(val errorMsg: String?) : UserDashboardViewState


}
