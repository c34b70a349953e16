// Stand-in for Twitter Kit's account API (com.twitter.sdk.android). Twitter's API can't be reached:
// verifying the credentials answers from the session the client was made with: its user (200), or
// 401 without one. The answer comes on the main thread, as the kit's.
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountService {
    private final TwitterSession session;

    public AccountService(TwitterSession session) {
        this.session = session;
    }

    public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
        return new Answer();
    }

    private class Answer implements Call<User> {
        private boolean executed;
        private boolean canceled;

        @Override
        public Response<User> execute() {
            // A second execute or enqueue on this call answers again; a Retrofit call throws
            // IllegalStateException when run twice.
            executed = true;
            return session == null
                    ? Response.error(401, ResponseBody.create("{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}", null))
                    : Response.success(new User(session.getUserId(), session.getUserName()));
        }

        @Override
        public void enqueue(Callback<User> callback) {
            Response<User> response = execute();
            new Handler(Looper.getMainLooper()).post(() -> {
                // A cancel here drops the answer silently, where Retrofit reports a cancelled call
                // through onFailure.
                if (!canceled) callback.onResponse(this, response);
            });
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<User> clone() {
            return new Answer();
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://api.twitter.com/1.1/account/verify_credentials.json").build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
