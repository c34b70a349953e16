/*
 * Receives the redirect URI that ends a web payment and passes it on to XDWebPayCCTMainActivity.
 * onCreate starts that activity with the redirect action and the URI, using CLEAR_TOP and
 * SINGLE_TOP so an existing instance can take it through onNewIntent. If the started activity
 * returns RESULT_CANCELED, the URI is sent again as a local redirect broadcast, which a waiting
 * XDWebPayCCTMainActivity listens for. A page-destroy broadcast finishes this activity.
 */
package com.xd.sdk.payment.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xd.sdk.common.R;
import com.xd.sdk.payment.analytics.PaymentLogger;

public class SchemeCCTActivity extends Activity {
    public static final String INTENT_ACTION_CCT_REDIRECT = SchemeCCTActivity.class.getSimpleName() + ".action_cctRedirect";
    
    public static final String INTENT_ACTION_PAGE_DESTROY = SchemeCCTActivity.class.getSimpleName() + ".action_pageDestroy";
    
    public static final int WEB_PAY_CCT_REDIRECT_REQUEST_CODE = 1002;
    
    private BroadcastReceiver mCloseReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The receiver is stored in the field so onDestroy can unregister it; any page-destroy
        // broadcast just finishes this activity.
        BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver, new IntentFilter(INTENT_ACTION_PAGE_DESTROY));
        
        this.mCloseReceiver = mCloseReceiver;
        
        String data = getIntent().getDataString();
        PaymentLogger.getInstance().receivedWebSchemeData(data);
        
        Intent intent = new Intent(this, XDWebPayCCTMainActivity.class);
        intent.setAction(INTENT_ACTION_CCT_REDIRECT);
        intent.putExtra(XDWebPayCCTMainActivity.EXTRA_URL, data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        startActivityForResult(intent, WEB_PAY_CCT_REDIRECT_REQUEST_CODE);
        // API 34 and later open with no animation through overrideActivityTransition, while older
        // versions slide the new page in from the right.
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // XDWebPayCCTMainActivity returns a cancel when it is created fresh with the redirect
        // action, and this broadcast then reaches the instance whose receiver is registered.
        // requestCode is not checked, so any cancel sends it.
        if (resultCode == Activity.RESULT_CANCELED) {
            Intent broadcast = new Intent(INTENT_ACTION_CCT_REDIRECT);
            broadcast.putExtra(XDWebPayCCTMainActivity.EXTRA_URL, getIntent().getDataString());
            LocalBroadcastManager.getInstance(SchemeCCTActivity.this).sendBroadcast(broadcast);
        }
    }
    
    @Override
    protected void onDestroy() {
        if (mCloseReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
        }
        super.onDestroy();
    }
}
