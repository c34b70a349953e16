/*
 * Exercises the SDK's network layer against a BackendServer that GameHost.startBackend runs for
 * each test. It covers config loading from the assets and the server, the MAC-signed Authorization
 * header with its device query parameters, HostManager's weighted switching between the major and
 * backup endpoints, and how HTTP error bodies become NetworkError values. Each test sees what the
 * SDK sent through backend.requests, whose last entry is the newest request. Tests that build
 * their own HostManager call backend.pointSdkAtThis in finally, so later tests again reach the
 * backend.
 */
package com.xd.sdk.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.xd.example.GameHost;
import com.xd.sdk.common.bean.XDAccessToken;
import com.xd.sdk.common.data.model.InitParams;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.net.config.ApiEndpoint;
import com.xd.sdk.common.utils.LifeUtil;
import com.xd.sdk.common.utils.NetworkUtils;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.stub.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class NetStackTest {

    /**
     * A Retrofit service for a path the backend answers with 404, used to draw an error response
     * through the SDK's own client.
     */
    interface Unknown {
        @GET("/api/nothing/here")
        Observable<Object> nothing();
    }

    private Activity activity;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // A fully set-up Activity, registered with LifeUtil, is the live activity the SDK and the
        // backend are given.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LifeUtil.init(activity);
        backend = GameHost.startBackend(activity);
    }

    /**
     * Newest recorded request; with nothing sent yet the index is -1 and the call throws
     * IndexOutOfBoundsException.
     */
    private BackendServer.Request lastRequest() {
        return backend.requests.get(backend.requests.size() - 1);
    }

    @Test
    public void configLoadsFromAssetsAndServer() throws Exception {
        // A one-element array, because the lambda can only capture an effectively final local yet
        // must flip the flag.
        boolean[] loaded = {false};
        XDConfigManager.getInstance().init(activity, new InitParams.Builder().build(), () -> loaded[0] = true);
        // Waits at most about five seconds (100 rounds of 50 ms) and drains the main looper each
        // round so callbacks posted there run; the loop stops as soon as the init callback fires.
        for (int i = 0; i < 100 && !loaded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(loaded[0]);
        // the asset config's client id, the server's region and white list
        assertEquals("muffin-client", XDConfigManager.getInstance().getXDClientId());
        assertEquals("US", XDConfigManager.getInstance().getCountryOrRegion());
        assertEquals("127.0.0.1", XDConfigManager.getInstance().getXdConfig().webWhiteList.get(0));
        // Parsed as an Android Uri so the query parameters can be read by name; the config fetch
        // must be the last request for these checks to hold.
        Uri uri = Uri.parse(lastRequest().uri.toString());
        assertEquals("/api/init/v1/config", uri.getPath());
        assertEquals("7.3.3", uri.getQueryParameter("sdkVer"));
        assertEquals("muffin-client", uri.getQueryParameter("clientId"));
        assertEquals("muffin-app", uri.getQueryParameter("appId"));
        assertNotNull(uri.getQueryParameter("sdkLang"));
    }

    @Test
    public void signedRequestCarriesDeviceParametersAndMac() throws Exception {
        // Readies the common parameters that the pkgName, pt and did checks below expect on the
        // request.
        CommonParameterManager.getInstance().initAfterAgreementAgreed();
        // "mac-secret" is the key the signature is recomputed with below; finally logs out so this
        // token does not stay in the global store for other tests.
        GlobalUserStore.INSTANCE.saveAccessToken(new XDAccessToken("kid-1", "mac-secret", null, null));
        try {
            Api.getInstance().getCommonApiService().fetchTDSCoreConfig().blockingFirst();
        } finally {
            GlobalUserStore.INSTANCE.logout();
        }
        BackendServer.Request request = lastRequest();
        Uri uri = Uri.parse(request.uri.toString());
        assertEquals(activity.getPackageName(), uri.getQueryParameter("pkgName"));
        assertEquals("Android", uri.getQueryParameter("pt"));
        assertNotNull(uri.getQueryParameter("did"));

        // Expected header shape: the token's id kid-1, a decimal ts, a nonce of nine word
        // characters and a mac; the three groups capture ts, nonce and mac.
        Matcher m = Pattern.compile("MAC id=\"kid-1\",ts=\"(\\d+)\",nonce=\"(\\w{9})\",mac=\"([^\"]+)\"")
                .matcher(request.authorization);
        assertTrue(request.authorization, m.matches());
        // The port is the digits after the last colon of the base URL; for example, a base URL
        // ending in ":8080" gives 8080.
        int port = Integer.parseInt(backend.baseUrl().substring(backend.baseUrl().lastIndexOf(':') + 1));
        // Rebuilds the signed text: ts, nonce, method, raw path and raw query, host and port, each
        // ended by a newline, so any change in field order or encoding makes the check below fail.
        String signed = m.group(1) + "\n" + m.group(2) + "\nGET\n" + request.uri.getRawPath() + "?"
                + request.uri.getRawQuery() + "\n127.0.0.1\n" + port + "\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("mac-secret".getBytes(), "HmacSHA1"));
        // HMAC-SHA1 over the UTF-8 text, Base64-encoded without line wrapping, must equal the
        // captured mac exactly.
        assertEquals(Base64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP), m.group(3));
    }

    @Test
    public void hostFailoverFollowsWeights() {
        String major = ApiEndpoint.MAJOR.getByRegionType();
        String backup = ApiEndpoint.BACKUP.getByRegionType();
        // Clears the replaced-host entries for both endpoints, so the weights start from the plain
        // major and backup URLs.
        HostManager.removeReplacedHostPair(major);
        HostManager.removeReplacedHostPair(backup);
        try {
            HostManager hosts = new HostManager();
            hosts.init();
            assertEquals(major, hosts.getPollBaseUrl());
            // Each reduceHostWeight demotes the host now in use, so the poll URL moves to the
            // other endpoint.
            hosts.reduceHostWeight();
            assertEquals(backup, hosts.getPollBaseUrl());
            // both demoted: the primary leads again
            hosts.reduceHostWeight();
            assertEquals(major, hosts.getPollBaseUrl());
            hosts.reduceHostWeight();
            assertEquals(backup, hosts.getPollBaseUrl());
            // Resetting the weights keeps the current choice, backup, rather than going back to
            // major.
            hosts.resetHostWeight();
            assertEquals(backup, hosts.getPollBaseUrl());
            assertTrue(hosts.isContainsDynamicHostUrl(Uri.parse(major).getHost()));
        } finally {
            // HostManager changes state shared across the SDK, so the SDK is pointed back at the
            // backend for the tests that follow.
            backend.pointSdkAtThis();
        }
    }

    @Test
    public void replacedHostFailsOver() {
        String major = ApiEndpoint.MAJOR.getByRegionType();
        String backup = ApiEndpoint.BACKUP.getByRegionType();
        // Only backup is cleared, so major keeps its replacement, and the first poll URL is that
        // replaced host.
        HostManager.removeReplacedHostPair(backup);
        try {
            HostManager hosts = new HostManager();
            hosts.init();
            assertEquals(HostManager.getReplacedHost(major), hosts.getPollBaseUrl());
            hosts.reduceHostWeight();
            assertEquals(backup, hosts.getPollBaseUrl());
        } finally {
            backend.pointSdkAtThis();
        }
    }

    @Test
    public void errorBodiesBecomeNetworkErrors() {
        // the server's error answer, through the SDK's own client
        Throwable thrown = null;
        try {
            // The backend answers this path with 404; blockingFirst rethrows the error as a
            // RuntimeException, which is caught here so it can be mapped.
            Api.getInstance().getXDBizService(Unknown.class).nothing().blockingFirst();
        } catch (RuntimeException e) {
            thrown = e;
        }
        NetworkError notFound = NetworkUtils.INSTANCE.throwableMap2NetworkError(thrown);
        // For this answer both the HTTP code and the business code come out as 404.
        assertEquals(404, notFound.getHttpCode());
        assertEquals(404, notFound.getBizCode());

        MediaType json = MediaType.parse("application/json");
        // Each JSON field maps to its own getter; data becomes a map whose 7 is compared through
        // String.valueOf so its number type does not matter, and whose empty object reads as null.
        NetworkError withData = NetworkUtils.INSTANCE.convertErrorBody2NetworkError(Response.error(400,
                ResponseBody.create(json, "{\"code\":40311,\"msg\":\"m\",\"detail\":\"d\",\"data\":{\"days\":7,\"empty\":{}}}")));
        assertEquals(40311, withData.getBizCode());
        assertEquals("m", withData.getErrorMsg());
        assertEquals("d", withData.getDetailMsg());
        Map<String, Object> data = withData.getErrorDataMap();
        assertEquals("7", String.valueOf(data.get("days")));
        assertNull(data.get("empty"));

        // A body that is not JSON keeps HTTP code 502 and gets business code 1028.
        NetworkError garbled = NetworkUtils.INSTANCE.convertErrorBody2NetworkError(
                Response.error(502, ResponseBody.create(json, "<html>")));
        assertEquals(502, garbled.getHttpCode());
        assertEquals(1028, garbled.getBizCode());
    }

    @Test
    public void nullMsgKeepsDetailAndData() {
        // A null msg must not stop detail and data from being read.
        NetworkError error = NetworkUtils.INSTANCE.convertErrorBody2NetworkError(Response.error(403, ResponseBody.create(
                MediaType.parse("application/json"), "{\"code\":40040,\"msg\":null,\"detail\":\"d\",\"data\":{\"title\":\"t\"}}")));
        assertEquals("d", error.getDetailMsg());
        assertEquals("t", error.getErrorDataMap().get("title"));
    }

    @Test
    public void blockTipsWithNoActivityStillAnswer() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        LifeUtil.init(controller.get());
        // The only activity LifeUtil knows is destroyed before the check, so checkNetworkBlock
        // runs with no live activity for its tips.
        controller.destroy();
        boolean[] answered = {false};
        // Status 403 with business code 40040 and a title in data; the lambda returns null because
        // it must return a value, and the test only needs it to have run.
        NetworkUtils.INSTANCE.checkNetworkBlock(new NetworkError(403, 40040, "m", "d", Collections.singletonMap("title", "t")),
                () -> { answered[0] = true; return null; });
        assertTrue(answered[0]);
    }
}
