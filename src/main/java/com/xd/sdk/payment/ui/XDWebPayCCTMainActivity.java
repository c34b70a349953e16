/*
 * Opens the payment URL in a Chrome Custom Tab and returns to its caller either the redirect
 * intent carrying the final URL or a cancel. On first creation it launches the tab and registers a
 * local receiver for redirect broadcasts. The redirect arrives either as a new intent with the
 * redirect action or, through that receiver, as a refresh intent, and onNewIntent passes it to
 * sendResult. The shouldCloseCustomTab flag, cleared after launch and reset on each resume, makes
 * a later return to this page without a redirect count as a cancel.
 */
package com.xd.sdk.payment.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xd.sdk.common.cct.CCTActivityHelper;
import com.xd.sdk.common.cct.CustomTabUtils;
import com.xd.sdk.common.cct.WebPayCustomTab;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.payment.analytics.PaymentLogger;

public class XDWebPayCCTMainActivity extends Activity implements CCTActivityHelper.IConnectionCallback {
    public static final int WEB_PAY_CCT_REQUEST_CODE = 1001;

    public static final String EXTRA_ACTION = "XDWebPayCCTMainActivity.extra_action";
    
    public static final String EXTRA_URL = "XDWebPayCCTMainActivity.extra_url";
    
    public static final String INTENT_ACTION_REFRESH = "XDWebPayCCTMainActivity.intent_action_refresh";

    public static final String NO_ACTIVITY_EXCEPTION = "XDWebPayCCTMainActivity.no_activity_exception";

    private boolean shouldCloseCustomTab = true;
    
    private CCTActivityHelper mCCTActivityHelper;
    
    private String mPaymentUrl;
    
    private BroadcastReceiver mRedirectReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh instance started with the redirect action has no payment running, so it tells
        // SchemeCCTActivity to close and returns RESULT_CANCELED, which makes SchemeCCTActivity
        // send the URL as a broadcast instead.
        if (SchemeCCTActivity.INTENT_ACTION_CCT_REDIRECT.equals(this.getIntent().getAction())) {
            PaymentLogger.getInstance().cancelByCreateDirectly();
            XDLogger.w("can't open this page directly, unknown web pay redirect action!");

            Intent intent = new Intent(SchemeCCTActivity.INTENT_ACTION_PAGE_DESTROY);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        mCCTActivityHelper = new CCTActivityHelper();
        mCCTActivityHelper.setConnectionCallback(this);
        
        // On recreation the tab is not opened again and the flag stays true, so the next onResume
        // reports a cancel.
        if (savedInstanceState == null) {

            // 正常压出页面步骤
            Intent intent = this.getIntent();
            if (intent != null) {
                intent.getStringExtra(XDWebPayCCTMainActivity.EXTRA_ACTION);
                String paymentUrl = intent.getStringExtra(XDWebPayCCTMainActivity.EXTRA_URL);
                mPaymentUrl = paymentUrl;

                WebPayCustomTab customTab = new WebPayCustomTab(paymentUrl, mCCTActivityHelper.getSession());
                boolean open = customTab.openCustomTab(this, CustomTabUtils.getChromePackage());
                // Cleared so the onResume that follows this launch is not taken as a return from
                // the tab.
                shouldCloseCustomTab = false;
                
                if (!open) {
                    PaymentLogger.getInstance().cancelByNoActivityException(paymentUrl);
                    // The flag in the result lets WebPaymentFragment report a missing Custom Tabs
                    // handler as an error rather than a cancel.
                    setResult(Activity.RESULT_CANCELED, getIntent().putExtra(NO_ACTIVITY_EXCEPTION, true));
                    finish();
                    return;
                }
            }
        }

        // A redirect broadcast relaunches this activity with the refresh action and CLEAR_TOP plus
        // SINGLE_TOP, so the URL arrives through onNewIntent.
        BroadcastReceiver mRedirectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra(EXTRA_URL);
                PaymentLogger.getInstance().refreshByReceivedBroadcast(url);
                Intent intentRefresh = new Intent(XDWebPayCCTMainActivity.this, XDWebPayCCTMainActivity.class);
                intentRefresh.setAction(INTENT_ACTION_REFRESH);
                intentRefresh.putExtra(EXTRA_URL, url);
                intentRefresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentRefresh);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mRedirectReceiver, new IntentFilter(SchemeCCTActivity.INTENT_ACTION_CCT_REDIRECT));
        
        this.mRedirectReceiver = mRedirectReceiver;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mCCTActivityHelper != null) {
            mCCTActivityHelper.bindCustomTabsService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // True here means the page came back to the front after its first resume without a
        // redirect, so the user is taken to have closed the tab.
        if (shouldCloseCustomTab) {
            // 未收到支付结果就回到本页，直接回调取消
            PaymentLogger.getInstance().webPaymentCancelByResume();
            sendResult(Activity.RESULT_CANCELED, null);
        }
        
        shouldCloseCustomTab = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            if (INTENT_ACTION_REFRESH.equals(intent.getAction())) {
                // Any SchemeCCTActivity still open is asked to finish before the intent carrying
                // EXTRA_URL is returned.
                Intent broadcast = new Intent(SchemeCCTActivity.INTENT_ACTION_PAGE_DESTROY);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                
                sendResult(Activity.RESULT_OK, intent);
                
            } else if (SchemeCCTActivity.INTENT_ACTION_CCT_REDIRECT.equals(intent.getAction())) {
                sendResult(Activity.RESULT_OK, intent);
            }
        }
    }

    /**
     * Unregisters the redirect receiver first so no later broadcast relaunches this page, then
     * sets the result code with the given intent, or none, and finishes.
     */
    private void sendResult(int resultCode, Intent intent) {
        if(mRedirectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRedirectReceiver);
        }
        
        if (intent != null) {
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.i("CCT web pay result responseURL: " + intent.getStringExtra(EXTRA_URL));
            }
            
            setResult(resultCode, intent);
        } else {
            setResult(resultCode, null);
        }
        
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCCTActivityHelper != null) {
            mCCTActivityHelper.unbindCustomTabsService(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCCTActivityHelper != null) {
            // Clears the connection callback so the helper stops calling into this destroyed
            // activity.
            mCCTActivityHelper.setConnectionCallback(null);
        }
        if (mRedirectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRedirectReceiver);
            mRedirectReceiver = null;
        }
    }

    @Override
    public void onCustomTabsConnected() {
        if (mPaymentUrl != null) {
            Uri payUri;
            try {
                payUri = Uri.parse(mPaymentUrl);
                mCCTActivityHelper.mayLaunchUrl(payUri, null, null);
            } catch (Exception e) {
                XDLogger.w("can be ignored error: mayLaunchUrl error, " + e.getMessage());
            }
        }
    }

    @Override
    public void onCustomTabsDisconnected() {
    }
}
