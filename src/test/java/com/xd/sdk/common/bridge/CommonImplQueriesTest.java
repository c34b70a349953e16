/*
 * Calls CommonImpl's static engine queries directly, with no bridge messages: the region flag,
 * package type and TapSDK client id read from the config, request URLs signed with the common
 * parameters, and turning the agreement UI off. LifeUtil and the common parameters are set up
 * first; target region and the agreement UI flag are put back in finally blocks.
 */
package com.xd.sdk.common.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.Uri;

import com.xd.sdk.common.net.CommonParameterManager;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.LifeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonImplQueriesTest {

    @Test
    public void engineQueriesAnswerFromConfigAndSettings() throws Exception {
        LifeUtil.init(Robolectric.buildActivity(Activity.class).setup().get());
        CommonParameterManager.getInstance().initAfterAgreementAgreed();
        // The loaded config is not the CN region.
        assertFalse(CommonImpl.isCN());
        assertEquals("Android-Normal", CommonImpl.getPackageType());
        assertEquals("muffin-tap-client",
                new JSONObject(CommonImpl.getTapSDKConfig()).getJSONObject("tapsdk").getString("client_id"));

        CommonImpl.setTargetCountryOrRegion("KR");
        try {
            // seconds from the engine become milliseconds, signed into the common parameters
            Uri url = Uri.parse(CommonImpl.buildRequestUrlString("https://game.example/news?page=2", 1700000000L));
            assertEquals("2", url.getQueryParameter("page"));
            assertEquals("1700000000", url.getQueryParameter("time"));
            assertEquals("muffin-client", url.getQueryParameter("clientId"));
            assertEquals("KR", url.getQueryParameter("countryCode"));
            // With a target country set, countryCode is sent and region is absent.
            assertNull(url.getQueryParameter("region"));
        } finally {
            CommonImpl.setTargetCountryOrRegion("");
        }
        // an unparseable URL comes back as it is
        assertEquals("not a url", CommonImpl.buildRequestUrlString("not a url", 1));

        CommonImpl.disableAgreementUI();
        try {
            assertFalse(EnvHelper.isIsAgreementUIEnable());
        } finally {
            // Put back to true so later tests see the agreement UI switched on.
            EnvHelper.setAgreementUIEnable(true);
        }
    }
}
