// Stand-in for the Facebook SDK's login screen (com.facebook), where the user signs in at Facebook,
// which can't be reached here: it shows nothing and waits for the answer that is played for it (see
// com.facebook.login.LoginManager).
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity {
}
