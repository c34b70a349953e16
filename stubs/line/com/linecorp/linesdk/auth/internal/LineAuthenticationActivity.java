// Stand-in for the LINE SDK's login screen (com.linecorp.linesdk), where the user signs in through the
// LINE app or LINE's web login, which can't be had here: it shows nothing and waits for the answer that
// is played for it (see LineLoginApi).
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;

public class LineAuthenticationActivity extends Activity {
}
