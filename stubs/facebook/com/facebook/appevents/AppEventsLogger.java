// Stand-in for the Facebook SDK's app-event logger (com.facebook.appevents): see FacebookSdk. The
// events would go to Facebook's servers: the stand-in logs no app events.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
