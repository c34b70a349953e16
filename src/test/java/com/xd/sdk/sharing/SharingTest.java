/*
 * Robolectric tests of the sharing bridge: each test builds a params object with a numeric "type",
 * calls BridgeSharingImpl.share, and runs the main looper and OtherApps until both are quiet.
 * OtherApps records intents sent to installed packages and plays the other app's reply, so a test
 * reads what was sent with lastSentTo and then replies with answer or comeBack. Every answer is a
 * JSON string holding a code and a message. Failures found before leaving the game answer at once,
 * while a share handed to another app returns null until that app replies. setUp marks the SDK
 * initialized by reflection and empties FileProvider's cache so the current test's folders are
 * used.
 */
package com.xd.sdk.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.xd.sdk.TestGame;
import com.xd.example.GameHost;
import com.xd.example.OtherApps;
import com.xd.sdk.common.XDCommonCore;
import com.xd.sdk.common.XDConfig;
import com.xd.sdk.common.utils.LifeUtil;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.core.enginebridge.Bridge;
import com.xd.sdk.sharing.bridge.BridgeSharing;
import com.xd.sdk.sharing.bridge.BridgeSharingImpl;
import com.xd.sdk.sharing.bridge.SharingImpl;
import com.xd.sdk.sharing.impl.ShareManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shares from the engine's side to each platform, with the other apps played as they answer. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Share type numbers as sent in the "type" field; the loop over every platform depends on QQ
     * through KUAISHOU being the contiguous range 0 to 11.
     */
    private static final int QQ = 0, WECHAT = 1, WEIBO = 2, DOUYIN = 3, XHS = 4, FACEBOOK = 5, TWITTER = 6, LINE = 7,
            TAPTAP = 8, TIKTOK = 9, INSTAGRAM = 10, KUAISHOU = 11;
    /**
     * Answers are compared as exact strings, so key order and the empty message must match.
     */
    private static final String OK = "{\"code\":0,\"message\":\"\"}";
    private static final String CANCEL = "{\"code\":60010,\"message\":\"\"}";

    private Activity game;
    /**
     * Every answer the bridge gives during one share, in order; share clears it first and returns
     * the last entry.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // the SDK as after init
        LifeUtil.init(game);
        // The private "initialized" flag is set by reflection so the SDK counts as initialized
        // without running init.
        TestGame.field(XDCommonCore.class, "initialized").set(XDCommonCore.Companion.getInstance(), true);
        OtherApps.step(game);
        ShareManager.getInstance().setShouldCancelShareOnResume(false);
        // each test has its own folders: FileProvider must not keep the roots of an earlier one
        ((Map<?, ?>) TestGame.field(FileProvider.class, "sCache").get(null)).clear();
    }

    /**
     * A 4 by 4 ARGB bitmap compressed to PNG at quality 100 and Base64-encoded with NO_WRAP, so
     * the string has no line breaks, as sent in "imageData".
     */
    private static String png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Arguments alternate key and value, so params(WECHAT, "contentText", "hi") yields
     * {"type":1,"contentText":"hi"}; an odd count throws on the last key when index i + 1 is read.
     */
    private static JSONObject params(int type, Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject().put("type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    /** Shares through the bridge service, runs Android until it rests, and returns the last answer (or null). */
    private String share(JSONObject params) {
        results.clear();
        // A new BridgeSharingImpl is used for each call, and every answer it gives is appended to
        // results.
        new BridgeSharingImpl().share(game, params, results::add);
        return settle();
    }

    private String settle() {
        // Each round idles the main looper, lets OtherApps take a step and sleeps 10 ms. The loop
        // ends after 10 rounds in a row in which step reports no work, or after at most 300
        // rounds. If step returns true on round 4, quiet resets to 0, so rounds 5 to 14 must all
        // be quiet before the loop stops.
        for (int quiet = 0, round = 0; quiet < 10 && round < 300; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = OtherApps.step(game) ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Null means no answer yet, which the tests use to show that a share is waiting for the
        // other app.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    private String answer(String pkg, int resultCode, Intent data) {
        // OtherApps.answer returns false when nothing was sent to the package, which fails here
        // with the package named.
        assertTrue("nothing was sent to " + pkg, OtherApps.answer(pkg, resultCode, data));
        return settle();
    }

    private static File[] cachedImages(Activity activity) {
        // Only files named with the Share_temp_ prefix in the app's external Pictures folder
        // count; listFiles gives null when that folder is missing, which becomes an empty array.
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.startsWith("Share_temp_"));
        return files == null ? new File[0] : files;
    }

    /** The user comes back to the game from the other app without its answer. */
    private String comeBack() {
        // comeBack must return something, otherwise there was no other app to return from.
        assertNotNull(OtherApps.comeBack());
        return settle();
    }

    @Test
    public void linkSharedToWeChatThroughTheEngineBridgeAnswersSuccess() throws Exception {
        OtherApps.install(game, "com.tencent.mm");
        GameHost.Engine engine = GameHost.Engine.start(game);
        // The bridge registration runs on the engine's side before the command is sent; the
        // command's "args" holds the params as a JSON string, under callbackId "share1" with
        // onceTime set.
        engine.runOnEngine(() -> Bridge.getInstance().register(BridgeSharing.class, new BridgeSharingImpl()));
        JSONObject command = new JSONObject().put("service", "XDGBridgeSharing").put("method", "shareWithType")
                .put("args", new JSONObject().put("params", params(WECHAT, "linkUrl", "https://muffin.example/post/1",
                        "linkTitle", "Muffin")).toString())
                .put("callback", true).put("callbackId", "share1").put("onceTime", true);
        engine.send(command.toString(), results::add);
        settle();
        Intent toWeChat = OtherApps.lastSentTo("com.tencent.mm");
        // The WeChat message is rebuilt from the intent's extras; with no contentText given, the
        // description is expected to equal the link title.
        WXMediaMessage message = WXMediaMessage.Builder.fromBundle(toWeChat.getExtras());
        assertEquals("Muffin", message.title);
        assertEquals("Muffin", message.description);

        // WeChat answers on the game's WXEntryActivity
        answer("com.tencent.mm", Activity.RESULT_OK, null);
        // The engine is settled as well so the answer reaches it, and the bridge's answer sits in
        // the "content" field of the last result.
        engine.settle();
        assertEquals(OK, new JSONObject(results.get(results.size() - 1)).getString("content"));
    }

    @Test
    public void weChatCancelledOnComingBackThenFailedWithItsCodeAndNotInstalled() throws Exception {
        // Not installed answers -3 at once; after installing, the share waits with null until
        // coming back answers CANCEL.
        assertEquals("{\"code\":-3,\"message\":\"WeChat is not installed\"}", share(params(WECHAT, "contentText", "hi")));
        OtherApps.install(game, "com.tencent.mm");
        assertNull(share(params(WECHAT, "contentText", "hi", "scene", 1)));
        assertNotNull(OtherApps.lastSentTo("com.tencent.mm"));
        assertEquals(CANCEL, comeBack());
        // the next share waits for WeChat's answer: a failure with its code
        assertNull(share(params(WECHAT, "contentText", "hi")));
        // The reply's error code and error string are carried into the answer's message, under
        // code -4.
        String failed = answer("com.tencent.mm", Activity.RESULT_OK,
                new Intent().putExtra("_wxapi_baseresp_errcode", -3).putExtra("_wxapi_baseresp_errstr", "sent failed"));
        assertEquals("{\"code\":-4,\"message\":\"WeChat share failed, code: -3, msg: sent failed\"}", failed);
    }

    @Test
    public void imageDataToQQAndTextToQZone() throws Exception {
        OtherApps.install(game, "com.tencent.mobileqq");
        assertNull(share(params(QQ, "imageData", png())));
        Intent toQQ = OtherApps.lastSentTo("com.tencent.mobileqq");
        // The request type the image share sends to QQ is checked as 5.
        assertEquals(5, toQQ.getIntExtra("req_type", 0));
        // Image data is written to a local file, and that file's path is sent in imageLocalUrl.
        File cached = new File(toQQ.getStringExtra("imageLocalUrl"));
        assertTrue(cached.exists());
        assertEquals(OK, answer("com.tencent.mobileqq", Activity.RESULT_OK, new Intent().putExtra("ret", 0)));
        // One more settle before the file check, since the file is deleted after the answer
        // arrives.
        settle();
        assertFalse("the cached image is deleted after the share", cached.exists());

        assertNull(share(params(QQ, "contentText", "hi", "scene", 1)));
        // Text with scene 1 goes to the same package under the publishToQzone action instead.
        assertEquals("com.tencent.tauth.action.publishToQzone", OtherApps.lastSentTo("com.tencent.mobileqq").getAction());
        assertEquals(CANCEL, answer("com.tencent.mobileqq", Activity.RESULT_CANCELED, null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the game runs: its image decoding reads the file's descriptor
    public void textAndImageToWeiboAnswersItsFailure() throws Exception {
        OtherApps.install(game, "com.sina.weibo");
        // Text, image data and superGroupName all go to Weibo in a single intent, checked extra by
        // extra below.
        assertNull(share(params(WEIBO, "contentText", "hi", "imageData", png(), "superGroupName", "Muffin")));
        Intent toWeibo = OtherApps.lastSentTo("com.sina.weibo");
        assertEquals("hi", toWeibo.getStringExtra("text"));
        assertNotNull("the image is compressed from its cached file", toWeibo.getByteArrayExtra("imageData"));
        assertEquals("Muffin", toWeibo.getStringExtra("sgName"));
        String failed = answer("com.sina.weibo", Activity.RESULT_OK,
                new Intent().putExtra("_weibo_resp_errcode", 2).putExtra("_weibo_resp_errstr", "busy"));
        // Checked with startsWith because the message goes on after the error string.
        assertTrue(failed, failed.startsWith("{\"code\":-4,\"message\":\"Weibo share failed, errorCode: 2, errorMsg: busy"));
    }

    @Test
    public void imageDataToDouYinAndVideoToTikTok() throws Exception {
        OtherApps.install(game, "com.ss.android.ugc.aweme");
        assertNull(share(params(DOUYIN, "imageData", png(), "contentText", "my cake")));
        Intent toDouYin = OtherApps.lastSentTo("com.ss.android.ugc.aweme");
        assertEquals("my cake", toDouYin.getStringExtra("title"));
        // The first media path is a content URI whose authority is the package name plus
        // ".fileprovider", so the file goes out through FileProvider; this is why setUp empties
        // its cache.
        Uri image = Uri.parse(toDouYin.getStringArrayListExtra("media_paths").get(0));
        assertEquals(game.getPackageName() + ".fileprovider", image.getAuthority());
        assertEquals(OK, answer("com.ss.android.ugc.aweme", Activity.RESULT_OK,
                new Intent().putExtra("douyin_resp_type", 4).putExtra("douyin_error_code", 0)));

        OtherApps.install(game, "com.zhiliaoapp.musically");
        File video = new File(game.getExternalFilesDir(null), "clip.mp4");
        // An empty file is enough, since only its path is passed as videoUrl.
        new FileOutputStream(video).close();
        assertNull(share(params(TIKTOK, "videoUrl", video.getPath())));
        Intent toTikTok = OtherApps.lastSentTo("com.zhiliaoapp.musically");
        assertEquals("VIDEO", toTikTok.getStringExtra("media_type"));
        // A reply with tiktok_share_success false and that sub error code answers CANCEL rather
        // than a failure code.
        assertEquals(CANCEL, answer("com.zhiliaoapp.musically", Activity.RESULT_OK,
                new Intent().putExtra("tiktok_share_success", false).putExtra("tiktok_sub_error_code", 20013)));
    }

    @Test
    public void imageDataToKuaishouAndImageToXiaohongshu() throws Exception {
        OtherApps.install(game, "com.kuaishou.nebula");
        // The ids "muffin,#cake" become "#muffin#cake": each id ends up with a single leading '#',
        // whether or not it already had one.
        assertNull(share(params(KUAISHOU, "imageData", png(), "tapHashtagIds", "muffin,#cake")));
        Intent toKwai = OtherApps.lastSentTo("com.kuaishou.nebula");
        assertEquals("#muffin#cake", toKwai.getStringExtra("tag"));
        // The first cached Share_temp_ file is kept so it can be checked after the answer.
        File cached = cachedImages(game)[0];
        // A reply with error_code 1 answers OK, and unlike QQ the cached image is not deleted.
        assertEquals(OK, answer("com.kuaishou.nebula", Activity.RESULT_OK, new Intent().putExtra("error_code", 1)));
        assertTrue("a Kuaishou share keeps its cached image", cached.exists());

        OtherApps.install(game, "com.xingin.xhs");
        File image = new File(game.getExternalFilesDir(null), "cake.png");
        // The PNG is decoded back from Base64 into a real file so that imageUrl points at a
        // readable image.
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(Base64.decode(png(), Base64.DEFAULT));
        }
        assertNull(share(params(XHS, "imageUrl", image.getPath(), "title", "Cake")));
        Intent toXhs = OtherApps.lastSentTo("com.xingin.xhs");
        assertFalse("no video is attached without a videoUrl", toXhs.hasExtra("video"));
        // A reply with that error code answers CANCEL.
        assertEquals(CANCEL, answer("com.xingin.xhs", Activity.RESULT_OK, new Intent().putExtra("error_code", -20400003)));
    }

    @Test
    public void linkToFacebookQuotesItsSummary() throws Exception {
        OtherApps.install(game, "com.facebook.katana");
        assertNull(share(params(FACEBOOK, "linkUrl", "https://muffin.example/post/2", "linkTitle", "Muffin")));
        Intent toFacebook = OtherApps.lastSentTo("com.facebook.katana");
        // The link goes in EXTRA_TEXT and the link title in the "quote" extra.
        assertEquals("https://muffin.example/post/2", toFacebook.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Muffin", toFacebook.getStringExtra("quote"));
        assertEquals(OK, answer("com.facebook.katana", Activity.RESULT_OK, new Intent().putExtra("postId", "p1")));
    }

    @Test
    public void textToTapTapCarriesTheGamesAppId() throws Exception {
        // The app id is checked before installation: without tapAppId the answer is -1 even though
        // TapTap is missing, and with it the answer is -3. Once installed, the share answers OK at
        // once without waiting for a reply, and tapAppId is sent as "app_id".
        assertEquals("{\"code\":-1,\"message\":\"TapTap app id not set\"}", share(params(TAPTAP, "contentText", "hi")));
        assertEquals("{\"code\":-3,\"message\":\"TapTap is not installed\"}", share(params(TAPTAP, "contentText", "hi", "tapAppId", "m1")));
        OtherApps.install(game, "com.taptap");
        assertEquals(OK, share(params(TAPTAP, "contentText", "hi", "title", "Muffin", "tapAppId", "m1")));
        assertEquals("m1", OtherApps.lastSentTo("com.taptap").getStringExtra("app_id"));
    }

    @Test
    public void imageDataToInstagramTextToLineLinkToTwitter() throws Exception {
        assertEquals("{\"code\":-3,\"message\":\"Instagram is not installed\"}", share(params(INSTAGRAM, "imageData", png())));
        OtherApps.install(game, "com.instagram.android");
        assertNull(share(params(INSTAGRAM, "imageData", png())));
        Intent toInstagram = OtherApps.lastSentTo("com.instagram.android");
        assertEquals("image/*", toInstagram.getType());
        assertNotNull(toInstagram.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(OK, answer("com.instagram.android", Activity.RESULT_OK, null));
        // Exactly one cached image remains after an Instagram share.
        assertEquals("an Instagram share keeps its cached image", 1, cachedImages(game).length);

        OtherApps.install(game, "jp.naver.line.android");
        assertNull(share(params(LINE, "contentText", "hi", "linkUrl", "https://muffin.example")));
        // Text and link are joined with one space.
        assertEquals("hi https://muffin.example", OtherApps.lastSentTo("jp.naver.line.android").getStringExtra(Intent.EXTRA_TEXT));
        // LINE answers OK even on RESULT_CANCELED, while the same reply from Twitter below answers
        // CANCEL.
        assertEquals(OK, answer("jp.naver.line.android", Activity.RESULT_CANCELED, null));

        OtherApps.install(game, "com.twitter.android");
        assertNull(share(params(TWITTER, "contentText", "hi", "linkUrl", "https://muffin.example")));
        assertEquals("hi https://muffin.example", OtherApps.lastSentTo("com.twitter.android").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(CANCEL, answer("com.twitter.android", Activity.RESULT_CANCELED, null));
    }

    @Test
    public void noActivityOrUnknownTypeAnswersMinusFour() throws Exception {
        List<String> answers = new ArrayList<>();
        // A null activity is answered synchronously, so the answer can be read right after the
        // call.
        new BridgeSharingImpl().share(null, params(LINE, "contentText", "hi"), answers::add);
        assertEquals("{\"code\":-4,\"message\":\"activity or params is null\"}", answers.get(0));
        // An unknown type answers -4 and names the type.
        assertEquals("{\"code\":-4,\"message\":\"Unsupported share type: 99\"}", share(params(99, "contentText", "hi")));
    }

    @Test
    public void appsInstalledAreTold() {
        assertFalse(SharingImpl.isAppInstalled(game, WECHAT));
        OtherApps.install(game, "com.tencent.mm");
        OtherApps.install(game, "com.kuaishou.nebula");
        assertTrue(SharingImpl.isAppInstalled(game, WECHAT));
        assertTrue(SharingImpl.isAppInstalled(game, KUAISHOU));
        assertFalse(SharingImpl.isAppInstalled(game, DOUYIN));
        // isAppInstalled is false both for an unknown type and for a known type whose package is
        // absent; KUAISHOU counts as installed with com.kuaishou.nebula present.
        assertFalse(SharingImpl.isAppInstalled(game, 99));
    }

    @Test
    public void emptyParamsAreRejectedForEveryPlatform() throws Exception {
        // Every target package is installed first, so the code checked below cannot be the
        // not-installed answer -3.
        for (String pkg : new String[] {"com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo", "com.ss.android.ugc.aweme", "com.xingin.xhs",
                "com.facebook.katana", "com.twitter.android", "jp.naver.line.android", "com.taptap", "com.zhiliaoapp.musically",
                "com.instagram.android", "com.smile.gifmaker"}) {
            OtherApps.install(game, pkg);
        }
        for (int type = QQ; type <= KUAISHOU; type++) {
            // tapAppId is set so that TapTap's app-id check passes as well; every type from 0 to
            // 11 must answer code -1 for params with no content.
            String answer = share(params(type, "tapAppId", "m1"));
            assertTrue(type + ": " + answer, answer.startsWith("{\"code\":-1,\"message\":"));
        }
    }

    @Test
    public void missingAppIdsAndWeChatsOwnRulesAreRejected() throws Exception {
        XDConfig config = XDConfigManager.getInstance().getXdConfig();
        // The two configs are saved, set to null and restored in finally, so later shares see them
        // again even if an assertion fails.
        XDConfig.AppIdConfig weChat = config.weChatConfig;
        XDConfig.AppIdConfig qq = config.qqConfig;
        config.weChatConfig = null;
        config.qqConfig = null;
        try {
            assertEquals("{\"code\":-1,\"message\":\"WeChat app_id not found, check XDConfig.json file\"}", share(params(WECHAT, "contentText", "hi")));
            assertEquals("{\"code\":-1,\"message\":\"QQ app_id not found, check XDConfig.json file\"}", share(params(QQ, "contentText", "hi")));
        } finally {
            config.weChatConfig = weChat;
            config.qqConfig = qq;
        }
        // Once the configs are restored, WeChat still rejects a network image URL, and a link that
        // has no linkTitle.
        assertEquals("{\"code\":-1,\"message\":\"WeChat share not support network image\"}",
                share(params(WECHAT, "imageUrl", "https://muffin.example/cake.png")));
        assertEquals("{\"code\":-1,\"message\":\"WeChat link title is empty\"}", share(params(WECHAT, "linkUrl", "https://muffin.example")));
    }

    @Test
    public void cachedImageFilesFollowTheirRules() throws Exception {
        OtherApps.install(game, "com.tencent.mobileqq");
        // A file with the Share_temp_ prefix is made before the share; the share must delete it
        // while making its own.
        File leftover = new File(game.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Share_temp_old.png");
        new FileOutputStream(leftover).close();
        assertNull(share(params(QQ, "imageData", png())));
        assertFalse("files of earlier shares are deleted", leftover.exists());
        File cached = new File(OtherApps.lastSentTo("com.tencent.mobileqq").getStringExtra("imageLocalUrl"));
        assertTrue(cached.getName().startsWith("Share_temp_"));
        // Cancelling the share deletes the file this share made.
        assertEquals(CANCEL, answer("com.tencent.mobileqq", Activity.RESULT_CANCELED, null));
        assertFalse("a cancelled share deletes its file", cached.exists());

        // The result of started() is ignored here; after the failing share below, its result must
        // be empty.
        OtherApps.started();
        // Five arbitrary bytes are not an image, so saving fails with -1 and the message shown
        // before anything is sent.
        assertEquals("{\"code\":-1,\"message\":\"image data save failed: invalid byte[]: cannot get file name\"}",
                share(params(QQ, "imageData", Base64.encodeToString(new byte[] {1, 2, 3, 4, 5}, Base64.NO_WRAP))));
        assertTrue("nothing is started without the file", OtherApps.started().isEmpty());
    }
}
