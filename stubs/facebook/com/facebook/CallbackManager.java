// Stand-in for the Facebook SDK's activity-result router (com.facebook): see FacebookSdk.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** Hands an activity result to the callback registered for its request code. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Registers the handler of one request code (the share dialog's). */
    void registerCallback(int requestCode, ResultHandler handler);

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            Map<Integer, ResultHandler> handlers = new HashMap<>();
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    if (handler == null) return false;
                    handler.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public void registerCallback(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
