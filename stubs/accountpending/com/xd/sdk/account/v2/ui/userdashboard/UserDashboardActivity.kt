// Placeholder for com.xd.sdk.account.v2.ui.userdashboard.UserDashboardActivity
// (src/main/java/...), the CN user dashboard web page (issue 8), left out of the build until the
// web activity it extends comes in; it lets XDAccountCore compile. It opens nothing: launching only
// logs that the dashboard is not in this build. Delete this folder and its pom.xml entry when the
// account screens come into the build.
package com.xd.sdk.account.v2.ui.userdashboard

import android.content.Context
import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.utils.XDLogger

class UserDashboardActivity {
    companion object {
        const val TAG = "UserDashboardActivity"

        fun launchActivity(context: Context, roleInfo: RoleInfo?) {
            XDLogger.e("openUserDashboard: the user dashboard is not in this build yet")
        }
    }
}
