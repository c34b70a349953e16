/*
 * Defines the actions the dashboard view model accepts; only a data load exists.
 */
package com.xd.sdk.account.v2.ui.userdashboard

interface UserDashboardAction {


    object LoadData : UserDashboardAction

}
