/*
 * Checks two ways links come back into the game. SystemHost.open delivers a link to whatever
 * activity matches it; a link with the game's scheme starts SchemeDispatcherActivity, which passes
 * it to SchemeDispatcher and its registered SchemeHandler instances, and outcomes other than
 * success are written to the log. The second test drives WebFuncCustomTabActivity through its
 * lifecycle: it launches a VIEW intent with a Custom Tabs session, then finishes with RESULT_OK
 * when a redirect intent came in before it resumed, and with RESULT_CANCELED when it did not.
 */
package com.xd.sdk.core.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xd.example.SystemHost;
import com.xd.sdk.common.ui.WebFuncCustomTabActivity;
import com.xd.sdk.common.utils.LifeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Deep links reach the handler that takes them; the Custom Tab opener waits for the page's redirect. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Base of every link; tests append a path and query such as game/reward?id=7.
     */
    private static final String LINK = "xd.game.com.galsario.muffin.tap.vi://xd.web.dispatcher/";

    /** A module's handler: takes its own path, and fails on "/broken". */
    static class PathHandler implements SchemeHandler {
        final List<Uri> handled = new ArrayList<>();

        @Override
        public boolean canHandle(Uri uri) {
            // Matches on the path only, so any link whose path begins with /game is taken.
            return uri.getPath().startsWith("/game");
        }

        @Override
        public SchemeResult handle(Activity activity, Uri uri) {
            // The throw lets the test see how the dispatcher reports a handler's exception, as
            // code 1003.
            if (uri.getPath().endsWith("/broken")) throw new IllegalStateException("broken link");
            handled.add(uri);
            return new SchemeResult.Success(null);
        }
    }

    /**
     * Searches every log entry Robolectric has captured so far, skipping entries whose message is
     * null.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.contains(text));
    }

    @Test
    public void aLinkReachesItsHandlerAndOthersAnswerTheirError() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LifeUtil.init(game);
        PathHandler handler = new PathHandler();
        SchemeDispatcher.INSTANCE.registerHandler(handler);
        try {
            // open returns a list whose first entry names the activity it started; the handler has
            // already run when it returns.
            assertEquals("running: " + SchemeDispatcherActivity.class.getSimpleName(), SystemHost.open(game, LINK + "game/reward?id=7").get(0));
            assertEquals(1, handler.handled.size());
            assertEquals("7", handler.handled.get(0).getQueryParameter("id"));

            // No handler takes /shop, so dispatch answers an Error with code 1002; opening the
            // same link only logs that code.
            assertEquals(1002, ((SchemeResult.Error) SchemeDispatcher.INSTANCE.dispatch(game, Uri.parse(LINK + "shop"))).getCode());
            SystemHost.open(game, LINK + "shop");
            assertTrue(logged("code=1002"));
            SystemHost.open(game, LINK + "game/broken");
            assertTrue(logged("code=1003, message=Handler exception: broken link"));
            // The handler threw on /broken before adding it, so only the first link is recorded.
            assertEquals(1, handler.handled.size());
            // another app's scheme doesn't reach the game
            assertTrue(SystemHost.open(game, "othergame://xd.web.dispatcher/game").get(0).startsWith("no activity"));
        } finally {
            // SchemeDispatcher is a shared singleton, so the handler is removed in finally.
            SchemeDispatcher.INSTANCE.unregisterHandler(handler);
        }
    }

    @Test
    public void customTabOpenerAnswersOkOnTheRedirectAndCanceledOnReturn() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LifeUtil.init(game);
        Intent launch = new Intent(game, WebFuncCustomTabActivity.class)
                .putExtra(WebFuncCustomTabActivity.EXTRA_LAUNCH_URL, "https://pay.example/order/1");
        ActivityController<WebFuncCustomTabActivity> opener = Robolectric.buildActivity(WebFuncCustomTabActivity.class, launch).setup();
        Intent tab = shadowOf(opener.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://pay.example/order/1", tab.getDataString());
        // The started tab intent carries the Custom Tabs session extra, read here by its string
        // key.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // the redirect comes back as the payment's link handler sends it
        opener.pause().stop();
        // The activity is paused and stopped as if covered by the tab; the redirect arrives before
        // it resumes.
        opener.newIntent(new Intent(game, WebFuncCustomTabActivity.class)
                .setAction(WebFuncCustomTabActivity.INTENT_ACTION_CCT_REDIRECT)
                .putExtra(WebFuncCustomTabActivity.EXTRA_LAUNCH_URL, LINK + "thirdPartyPayment?result=success"));
        opener.start().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(opener.get()).getResultCode());
        assertTrue(opener.get().isFinishing());

        // back from the tab without a redirect: canceled
        ActivityController<WebFuncCustomTabActivity> second = Robolectric.buildActivity(WebFuncCustomTabActivity.class, launch).setup();
        // A pause, stop, start and resume with no redirect in between is the player coming back
        // from the tab.
        second.pause().stop().start().resume();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second.get()).getResultCode());
        assertTrue(second.get().isFinishing());
    }
}
