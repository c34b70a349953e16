package com.xd.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import androidx.test.platform.app.InstrumentationRegistry;

import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.xingin.xhssharesdk.core.XhsShareSdk;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the game, as Android runs it and Robolectric does not: the game's own activities that
 * are started get started (and destroyed once finished), the intents sent to other apps are kept, and the
 * other apps, installed by package name, answer them (played by the example's lines and by the tests).
 */
public class OtherApps {
    private static Application app;
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    /** Each intent sent to another app, with the game's activity that sent it. */
    private static final Map<Intent, Activity> sent = new LinkedHashMap<>();
    /** Each started intent a step has taken, with its content then: a pending intent sent again starts the same object. */
    private static final Map<Intent, String> seen = new IdentityHashMap<>();
    private static final Set<Intent> deferred = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Every activity intent started since {@link #started()} was last asked. */
    private static final List<Intent> started = new ArrayList<>();
    /** Each of the game's own screens started, with the activity that asked for it, until it gives its result. */
    private static final Map<Intent, Activity> asked = new LinkedHashMap<>();

    private static void attach(Context context) {
        Application current = (Application) context.getApplicationContext();
        if (current == app) return;
        app = current;
        running.clear();
        stopped.clear();
        seen.clear();
        deferred.clear();
        sent.clear();
        started.clear();
        asked.clear();
        // the system's chooser, which Robolectric's device lacks
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
    }

    @SuppressWarnings("unchecked")
    private static List<Intent> startedIntents() {
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("startedActivities");
            field.setAccessible(true);
            return new ArrayList<>((List<Intent>) field.get(Shadow.extract(InstrumentationRegistry.getInstrumentation())));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs an app; WeChat gets its signing certificate, which its SDK checks. */
    public static void install(Context context, String pkg) {
        attach(context);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        if ("com.tencent.mm".equals(pkg)) info.signatures = new Signature[] {new Signature(weChatCertificate())};
        // WeChat names its pay entry in its manifest's meta-data, where the OpenSDK looks for it
        if ("com.tencent.mm".equals(pkg)) {
            info.applicationInfo.metaData = new android.os.Bundle();
            info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet.pay.WXPayEntryActivity");
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** WeChat's certificate, as its SDK holds it. */
    private static String weChatCertificate() {
        try (InputStream in = OtherApps.class.getClassLoader().getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")) {
            Matcher certificate = Pattern.compile("3082[0-9a-f]{600,}").matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            return certificate.find() ? certificate.group() : "00";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the game's activities started since the last step and destroys the finished ones; keeps what
     * was sent to other apps. Returns whether anything happened.
     */
    @SuppressWarnings("unchecked")
    public static boolean step(Context context) {
        attach(context);
        boolean any = false;
        for (Intent intent : startedIntents()) {
            // read, not taken: what the tests and the example ask Robolectric for stays there
            if (intent.toUri(0).equals(seen.put(intent, intent.toUri(0)))) continue;
            any = true;
            started.add(intent);
            ResolveInfo own = intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())
                    ? app.getPackageManager().resolveActivity(intent, 0) : null;
            if (own == null) {
                sent.put(intent, top() != null ? top() : context instanceof Activity ? (Activity) context : null);
                // a web page goes to the browser SystemHost plays
                if (intent.getData() != null && String.valueOf(intent.getData().getScheme()).startsWith("http")) deferred.add(intent);
                continue;
            }
            String name = own.activityInfo.targetActivity != null ? own.activityInfo.targetActivity : own.activityInfo.name;
            // a singleTop or CLEAR_TOP start needs the system's task handling: SystemHost takes it
            if (own.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
                deferred.add(intent);
                continue;
            }
            Activity from = top();
            asked.put(intent, from != null ? from : context instanceof Activity ? (Activity) context : null);
            // an SDK's sign-in screen waits for its service's answer (SignInServices), which can't be had: not started
            if (SignInServices.SCREENS.contains(name)) continue;
            try {
                running.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // a finished activity stops now and is destroyed a step later, after what its stop posted has run
        for (ActivityController<? extends Activity> controller : stopped) controller.destroy();
        any |= !stopped.isEmpty();
        stopped.clear();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                stopped.add(controller.pause().stop());
                any = true;
                giveResult(controller.get());
            }
        }
        return any;
    }

    /** A finished screen the game started gives its result to the activity that asked for one. */
    private static void giveResult(Activity screen) {
        Intent request = null;
        for (Intent intent : asked.keySet()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getClass().getName())) request = intent;
        }
        Activity from = request == null ? null : asked.remove(request);
        if (from == null || from == screen) return;
        try {
            shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
    }

    /** The activity intents started since the last call. */
    public static List<Intent> started() {
        List<Intent> since = new ArrayList<>(started);
        started.clear();
        return since;
    }

    /** The game's activity on top, or null. */
    public static Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** The last intent sent to this app (the one a chooser offers it), or null. */
    public static Intent lastSentTo(String pkg) {
        Intent last = null;
        for (Intent intent : sent.keySet()) {
            if (isFor(intent, pkg)) last = intent;
        }
        return last == null ? null : target(last);
    }

    private static boolean isFor(Intent intent, String pkg) {
        Intent target = target(intent);
        return pkg.equals(target.getPackage()) || target.getComponent() != null && pkg.equals(target.getComponent().getPackageName());
    }

    private static Intent target(Intent intent) {
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        return inner != null ? inner : intent;
    }

    /** The running activity of this class that a step started, or null. */
    static ActivityController<? extends Activity> running(Class<?> type) {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (type.isInstance(running.get(i).get()) && !running.get(i).get().isFinishing()) return running.get(i);
        }
        return null;
    }

    /** The activity is no longer the step's to stop and destroy. */
    static void release(ActivityController<? extends Activity> controller) {
        running.remove(controller);
    }

    /** Whether a step has already taken care of this started intent (SystemHost leaves it alone then). */
    static boolean handled(Intent intent) {
        return seen.containsKey(intent) && !deferred.contains(intent);
    }

    /** Keeps a sign-in screen the game's activity asked for, for its service's answer. */
    static void askedBy(Intent intent, Activity from) {
        asked.put(intent, from);
    }

    /** Keeps an intent the game's activity sent to another app, for that app's answer. */
    static void sentBy(Intent intent, Activity from) {
        sent.put(intent, from);
    }

    /** The last of the game's own screens of these classes that was started and has given no result, or null. */
    public static Intent waiting(Collection<String> screens) {
        Intent last = null;
        for (Intent intent : asked.keySet()) {
            if (screens.contains(intent.getComponent().getClassName())) last = intent;
        }
        return last;
    }

    /** That screen gives its result to the activity that asked for it, as Android returns it, and closes. */
    public static void result(Intent screen, int resultCode, Intent data) {
        Activity from = asked.remove(screen);
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get().getClass().getName().equals(screen.getComponent().getClassName())) controller.get().finish();
        }
        shadowOf(from).receiveResult(screen, resultCode, data);
    }

    /**
     * The app answers the last intent it was sent, as it gives its answer: Douyin and TikTok on the game's page they
     * were given, Kuaishou and Xiaohongshu with a broadcast for the request's session, WeChat a share on the game's
     * WXEntryActivity through its OpenSDK (the data's extras over a done answer), any other for a result with this code;
     * false when it was sent none.
     */
    public static boolean answer(String pkg, int resultCode, Intent data) {
        Intent last = null;
        for (Intent intent : sent.keySet()) {
            if (isFor(intent, pkg)) last = intent;
        }
        Activity from = last == null ? null : sent.get(last);
        if (from == null) return false;
        sent.remove(last);
        Intent request = target(last);
        Intent answer = data == null ? new Intent() : new Intent(data);
        String page = request.hasExtra("caller_local_entry") ? request.getStringExtra("caller_local_entry") : request.getStringExtra("caller_result_activity");
        if (page != null) {
            app.startActivity(answer.setClassName(app, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (request.getAction() != null && ANSWER_BROADCASTS.containsKey(request.getAction())) {
            app.sendBroadcast(answer.setAction(ANSWER_BROADCASTS.get(request.getAction()))
                    .putExtra("session_id", request.getStringExtra("session_id")));
        } else if (request.getIntExtra("_wxapi_command_type", 0) == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            weChatAnswers(request, answer);
        } else {
            shadowOf(from).receiveResult(last, resultCode, data);
        }
        return true;
    }

    /** The broadcast each app answers with, by the action of the request it answers: Kuaishou's, Xiaohongshu's. */
    private static final Map<String, String> ANSWER_BROADCASTS = Map.of("com.kwai.opensdk.action.POST_SHARE", KwaiOpenAPI.ACTION_RESPONSE,
            "com.xingin.xhs.action.SHARE_NOTE", XhsShareSdk.ACTION_SHARE_RESULT);

    /** WeChat answers a share request: its response, with the data's extras over it, to the game's WXEntryActivity. */
    private static void weChatAnswers(Intent request, Intent answer) {
        SendMessageToWX.Resp response = new SendMessageToWX.Resp();
        response.transaction = request.getStringExtra("_wxapi_basereq_transaction");
        android.os.Bundle bundle = new android.os.Bundle();
        response.toBundle(bundle);
        if (answer.getExtras() != null) bundle.putAll(answer.getExtras());
        // WeChat marks its messages with its token, which the OpenSDK checks
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        // the WeChat app is the sender
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
    }

    /**
     * The player comes back to the game from another app without its answer: the game's activity on top is paused
     * and resumed, as on switching back; from the browser, the activity under it (SystemHost's) is brought back.
     * Answers its name, or null when none runs.
     */
    public static String comeBack() {
        String underBrowser = SystemHost.leaveBrowser();
        if (underBrowser != null) return underBrowser;
        if (running.isEmpty()) return null;
        ActivityController<? extends Activity> top = running.get(running.size() - 1);
        top.pause().resume();
        return top.get().getClass().getSimpleName();
    }
}
