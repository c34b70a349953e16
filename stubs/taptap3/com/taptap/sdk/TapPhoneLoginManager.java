// Stand-in for the TapTap SDK v3 phone sign-in hand-off (the maker's SDK): a sign-in first asks the
// registered client callback, which continues it with its phone token and preferred way; the
// stand-in's sign-in is local, so those two only go to the log.
package com.taptap.sdk;

import com.xd.sdk.common.utils.XDLogger;

public class TapPhoneLoginManager {
    private static final TapPhoneLoginManager INSTANCE = new TapPhoneLoginManager();
    private ClientLoginCallback2 clientCallback;
    private PhoneLoginCallback2 phoneLoginCallback2;

    public interface ClientLoginCallback2 {
        void onLogin(String[] permissions);
    }

    public interface PhoneLoginCallback2 {
        void continueWebLogin(String phoneVerifyToken, String preferLoginType, String... permissions);
    }

    public static TapPhoneLoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerClientLoginCallback2(ClientLoginCallback2 callback) {
        clientCallback = callback;
    }

    public synchronized void removeClientLoginCallback() {
        clientCallback = null;
        phoneLoginCallback2 = null;
    }

    /** The hand-off of the sign-in that a client callback is continuing, else null. */
    public synchronized PhoneLoginCallback2 getPhoneLoginCallback2() {
        return phoneLoginCallback2;
    }

    /** Asks the client callback, if any, to continue the sign-in; false when there is none. */
    boolean askClient(String[] permissions) {
        ClientLoginCallback2 client;
        synchronized (this) {
            client = clientCallback;
            if (client == null) return false;
            phoneLoginCallback2 = (token, type, perms) -> {
                XDLogger.i("TapTap phone sign-in continued, preferred way: " + type);
                TapLoginHelper.signIn(perms);
            };
        }
        client.onLogin(permissions);
        return true;
    }
}
