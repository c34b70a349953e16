package com.xd.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.xd.sdk.common.net.HostManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does around the app's screens and Robolectric leaves out. The activity manager: an
 * activity of the app that the app starts runs; with CLEAR_TOP the ones above a running instance
 * finish, and a singleTop one gets the new intent; a finished one is destroyed and its result goes to
 * the activity that started it; one under another app (the browser) is stopped, and resumed when it is
 * brought back. Links: the app activity whose intent filter takes one opens it. The browser: it shows a
 * web page another app opens and follows the links the player taps; it finds the SDK's hosts where the
 * SDK's own requests go (the backend stand-in), and hands a link to a non-web scheme to the system.
 */
public class SystemHost {
    private static class Running {
        final ActivityController<? extends Activity> controller;
        final Activity starter;
        final Intent request;
        boolean stopped;

        Running(ActivityController<? extends Activity> controller, Activity starter, Intent request) {
            this.controller = controller;
            this.starter = starter;
            this.request = request;
        }
    }

    private static final List<Running> running = new ArrayList<>();
    private static final Set<Activity> reaped = new HashSet<>();
    private static String browserUrl;

    /** Handles the activities the app started since the last call; answers what happened, a line each. */
    public static List<String> follow(Activity engine) {
        List<String> lines = new ArrayList<>();
        // activities of an app that is gone (a test before this one) are no longer the system's
        running.removeIf(r -> r.controller.get().getApplication() != RuntimeEnvironment.getApplication());
        for (int round = 0; round < 20; round++) {
            Intent started = shadowOf(engine).getNextStartedActivity();
            if (started == null) {
                if (!reap(lines)) break;
                continue;
            }
            lines.add("started activity: " + started);
            if (OtherApps.handled(started)) continue;
            String what = start(top(engine), started);
            if (what != null) lines.add(what);
            reap(lines);
        }
        return lines;
    }

    /** Opens a link as the system does; answers what happened. */
    public static List<String> open(Activity engine, String link) {
        List<String> lines = new ArrayList<>();
        running.removeIf(r -> r.controller.get().getApplication() != RuntimeEnvironment.getApplication());
        String what = start(null, new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
        lines.add(what == null ? "no activity for " + link : what);
        reap(lines);
        lines.addAll(follow(engine));
        return lines;
    }

    /** Taps the link with this text on the browser's page and follows where it leads. */
    public static List<String> browse(Activity engine, String text) throws Exception {
        List<String> lines = new ArrayList<>();
        if (browserUrl == null) {
            lines.add("no page in the browser");
            return lines;
        }
        URL page = new URL(lookUp(browserUrl));
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(fetch(page).body);
        if (!link.find()) {
            lines.add("no link on the page: " + text);
            return lines;
        }
        Fetched next = fetch(new URL(page, link.group(1).replace("&amp;", "&")));
        String at = new URL(new URL(browserUrl), link.group(1).replace("&amp;", "&")).toString();
        while (next.location != null && next.location.startsWith("http")) {
            at = next.location;
            next = fetch(new URL(lookUp(next.location)));
        }
        if (next.location != null) {
            browserUrl = null;
            lines.add("browser opens: " + next.location);
            lines.addAll(open(engine, next.location));
        } else {
            browserUrl = at;
        }
        return lines;
    }

    /** The player leaves the browser, whose page is then gone: the activity it stopped is brought back; answers its name, or null. */
    static String leaveBrowser() {
        if (browserUrl == null) return null;
        browserUrl = null;
        for (int i = running.size() - 1; i >= 0; i--) {
            Running r = running.get(i);
            if (!r.stopped) continue;
            r.controller.restart().resume();
            r.stopped = false;
            return r.controller.get().getClass().getSimpleName();
        }
        return null;
    }

    private static String start(Activity starter, Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !RuntimeEnvironment.getApplication().getPackageName().equals(info.activityInfo.packageName)) {
            Uri data = intent.getData();
            if (data != null && data.getScheme() != null && data.getScheme().startsWith("http")) {
                browserUrl = data.toString();
                for (Running r : running) {
                    if (r.controller.get() == starter && !r.stopped) {
                        r.controller.pause().stop();
                        r.stopped = true;
                    }
                }
                return "browser shows: " + browserUrl;
            }
            // another app: it answers when the commands say (OtherApps)
            OtherApps.sentBy(intent, starter);
            return null;
        }
        if (SignInServices.SCREENS.contains(info.activityInfo.name)) {
            // an SDK's sign-in screen waits for its service's answer (SignInServices): not started
            OtherApps.askedBy(intent, starter);
            return "waiting: " + info.activityInfo.name;
        }
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            for (int i = 0; i < running.size(); i++) {
                Running r = running.get(i);
                if (!type.isInstance(r.controller.get()) || r.controller.get().isFinishing()) continue;
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    for (Running above : running.subList(i + 1, running.size())) above.controller.get().finish();
                }
                if (singleTop) {
                    r.controller.newIntent(intent);
                    if (!r.controller.get().isFinishing() && r.stopped) {
                        r.controller.restart().resume();
                        r.stopped = false;
                    }
                    return "new intent to " + type.getSimpleName();
                }
            }
            ActivityController<? extends Activity> startedByStep = singleTop ? OtherApps.running(type) : null;
            if (startedByStep != null) {
                // from now on the system's: its finish and result come back here
                OtherApps.release(startedByStep);
                running.add(new Running(startedByStep, null, startedByStep.getIntent()));
                startedByStep.newIntent(intent);
                return "new intent to " + type.getSimpleName();
            }
            running.add(new Running(Robolectric.buildActivity(type, intent).setup(), starter, intent));
            return "running: " + type.getSimpleName();
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    /** Destroys the finished activities and hands their results back; answers whether there were any. */
    private static boolean reap(List<String> lines) {
        boolean any = false;
        for (int i = running.size() - 1; i >= 0; i--) {
            Running r = running.get(i);
            Activity activity = r.controller.get();
            if (!activity.isFinishing() || !reaped.add(activity)) continue;
            any = true;
            running.remove(i);
            if (!r.stopped) r.controller.pause().stop();
            r.controller.destroy();
            int code = shadowOf(activity).getResultCode();
            lines.add("finished: " + activity.getClass().getSimpleName() + " (result " + code + ")");
            if (r.starter != null) {
                try {
                    shadowOf(r.starter).receiveResult(r.request, code, shadowOf(activity).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without asking for a result
                }
                for (Running back : running) {
                    if (back.controller.get() == r.starter && back.stopped) {
                        back.controller.restart().resume();
                        back.stopped = false;
                    }
                }
            }
        }
        return any;
    }

    private static Activity top(Activity engine) {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (!running.get(i).controller.get().isFinishing()) return running.get(i).controller.get();
        }
        return engine;
    }

    /** The URL with its origin looked up as the SDK looks up its hosts. */
    private static String lookUp(String url) {
        Uri uri = Uri.parse(url);
        String origin = uri.getScheme() + "://" + uri.getAuthority();
        String rest = url.substring(origin.length());
        return HostManager.getReplacedHost(origin) + (rest.startsWith("/") ? rest : "/" + rest);
    }

    private static class Fetched {
        String body = "";
        String location;
    }

    /**
     * Taps the link with this text on the page the app's last web view shows (a page of the SDK's hosts, which the
     * backend stand-in serves) and goes where it leads, as that web view does.
     */
    public static List<String> webTap(String text) throws Exception {
        List<String> lines = new ArrayList<>();
        List<WebView> loaded = GameHost.PageShadow.loaded;
        WebView view = loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
        String url = view == null ? null : ((ShadowWebView) Shadow.extract(view)).getLastLoadedUrl();
        if (url == null) {
            lines.add("no web page");
            return lines;
        }
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(fetch(new URL(lookUp(url))).body);
        if (!link.find()) {
            lines.add("no link on the page: " + text);
            return lines;
        }
        String href = link.group(1).replace("&quot;", "\"").replace("&amp;", "&");
        Matcher script = Pattern.compile("javascript:[\\w.]+\\('([^']*)'\\)").matcher(href);
        if (script.matches()) {
            // a script link that calls the page's bridge object with a message: it goes to the app as the script sends it
            lines.add(GameHost.page(view, script.group(1)) ? "page sends: " + script.group(1) : "no bridge on the page");
            return lines;
        }
        return navigate(view, new URL(new URL(url), href).toString(), null);
    }

    /**
     * Goes to a URL in the app's web view as the web view does (a form's post first when form is given): its client
     * sees each URL and may take it; a redirect is followed; a page that comes loads.
     */
    public static List<String> navigate(WebView view, String url, String form) throws Exception {
        List<String> lines = new ArrayList<>();
        WebViewClient client = ((ShadowWebView) Shadow.extract(view)).getWebViewClient();
        for (int i = 0; i < 10; i++) {
            if (form == null && client != null && client.shouldOverrideUrlLoading(view, url)) {
                lines.add("the app takes: " + url);
                return lines;
            }
            HttpURLConnection post = null;
            if (form != null) {
                post = (HttpURLConnection) new URL(lookUp(url)).openConnection();
                post.setRequestMethod("POST");
                post.setDoOutput(true);
                post.setInstanceFollowRedirects(false);
                post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                post.getOutputStream().write(form.getBytes("UTF-8"));
                lines.add("page posts to: " + url);
                form = null;
            }
            Fetched next = post != null ? read(post) : fetch(new URL(lookUp(url)));
            if (next.location == null) {
                view.loadUrl(url);
                lines.add("page loads: " + url);
                return lines;
            }
            url = new URL(new URL(url), next.location).toString();
        }
        return lines;
    }

    private static Fetched fetch(URL url) throws Exception {
        // only the SDK's hosts are served, by the backend stand-in: no run reaches another host
        if (!"127.0.0.1".equals(url.getHost())) return new Fetched();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        return read(connection);
    }

    private static Fetched read(HttpURLConnection connection) throws Exception {
        connection.setInstanceFollowRedirects(false);
        Fetched fetched = new Fetched();
        int status = connection.getResponseCode();
        fetched.location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            fetched.body = out.toString("UTF-8");
        }
        connection.disconnect();
        return fetched;
    }
}
