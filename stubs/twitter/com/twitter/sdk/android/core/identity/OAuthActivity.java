// Stand-in for Twitter Kit's sign-in screen (com.twitter.sdk.android), where the user authorizes the
// app at Twitter, which can't be reached here: it shows nothing and waits for the answer that is
// played for it (see TwitterAuthClient).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

public class OAuthActivity extends Activity {
}
