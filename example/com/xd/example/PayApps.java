package com.xd.example;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.RuntimeEnvironment;

/**
 * The pay apps' side of a payment, played by the example's call lines and the tests: WeChat answers the pay
 * request the game sent it, as the WeChat app does, by opening the game's WeChat entry
 * (<applicationId>.wxapi.WXPayEntryActivity) with the payment's response through the OpenSDK's channel.
 * WeChat's payment service can't be had: a paid answer goes as failed, unless a test sets the service to pay.
 */
public class PayApps {
    private static final String WECHAT = "com.tencent.mm";
    /** Whether WeChat's payment service pays; only a test sets it. */
    static volatile boolean weChatPays;

    /**
     * WeChat answers the last pay request with this error code (0 paid, -2 cancelled, -1 failed); 0 goes as -1
     * while its payment service does not pay.
     */
    public static String weChatAnswers(int errCode) {
        if (errCode == 0 && !weChatPays) errCode = -1;
        Intent sent = OtherApps.lastSentTo(WECHAT);
        if (sent == null || sent.getExtras() == null) return "nothing sent to WeChat";
        PayReq request = new PayReq();
        request.fromBundle(sent.getExtras());
        PayResp response = new PayResp();
        response.errCode = errCode;
        response.errStr = errCode == 0 ? null : errCode == -2 ? "user cancelled" : "payment failed";
        response.prepayId = request.prepayId;
        response.extData = request.extData;
        response.transaction = request.transaction;
        response.returnKey = "";
        Bundle bundle = new Bundle();
        response.toBundle(bundle);
        // WeChat marks its messages with its token, which the OpenSDK checks
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Context app = RuntimeEnvironment.getApplication();
        // the WeChat app is the sender
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        return MMessageActV2.send(weChat, args) ? "WeChat answered: " + errCode : "WeChat could not answer";
    }
}
