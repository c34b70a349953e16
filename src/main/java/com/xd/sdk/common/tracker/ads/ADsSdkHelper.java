/*
 * Connects the app to the XDADs ad-tracking class. It initialises XDADs from XDConfig, logs
 * register, login and purchase actions, and resolves a channel name through a chain of fallbacks.
 * Purchase and server-driven event reporting first go through checkADConfigEnable and a server
 * check via Api, run network work on the io scheduler and deliver results on the main thread.
 * checkNeedReportEvents can reschedule itself and uses a shared AtomicBoolean so that only one
 * check chain runs at a time. A SharedPreferences-backed SP store remembers which user IDs have
 * already been seen, which decides whether a register action is logged.
 */
package com.xd.sdk.common.tracker.ads;

import android.content.Context;
import android.text.TextUtils;

import com.xd.ads.subpkg.XDADs;
import com.xd.ads.subpkg.constant.XDADsActionType;
import com.xd.sdk.common.XDConfig;
import com.xd.sdk.common.base.NetRespObserver;
import com.xd.sdk.common.base.RegionType;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.bean.ADNeedReportEventData;
import com.xd.sdk.common.bean.ADReportCompleteParams;
import com.xd.sdk.common.bean.ADReportCompleteResult;
import com.xd.sdk.common.bean.ADReportEvent;
import com.xd.sdk.common.bean.CheckADReportStatus;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.callback.OnNetReqResultListener;
import com.xd.sdk.common.entities.ADConfig;
import com.xd.sdk.common.entities.ADsPurchaseBean;
import com.xd.sdk.common.entities.TapDBConfig;
import com.xd.sdk.common.entities.TapSdkConfig;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.net.Api;
import com.xd.sdk.common.utils.GsonUtils;
import com.xd.sdk.common.utils.SP;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDGBHelper;
import com.xd.sdk.common.utils.XDLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class ADsSdkHelper {

    public static final int EVENT_ON_RESUME = 25;
    public static final int EVENT_ON_PAUSE = 26;
    private static final String TAG = "ADsSdkHelper";
    private static final String SP_NAME_UNIQUE_ID = "uniqueId";
    private static final String ADS_TYPE_TT = "TT";
    private static final String ADS_TYPE_GDT = "GDT";
    // 防止 rxjava 重复请求
    private static final AtomicBoolean isCheckingReportLoading = new AtomicBoolean(false);

    private ADsSdkHelper() {
    }

    /**
     * Returns silently when there is no XDConfig. Errors from XDADs, not only exceptions, are
     * logged and swallowed, so the caller never sees a failure.
     */
    public static void initADsSDK(Context context, String tdid) {
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig == null) {
            return;
        }
        ADConfig adConfig = xdConfig.adConfig;
        if (adConfig == null) {
            XDLogger.w("init ADs SDK error, adConfig in XDConfig.json file is null, can be ignored if not use.");
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            ADConfig.TTConfig ttConfig = adConfig.ttConfig;
            // tdid is sent only when the TT config is enabled. The GDT keys below are sent
            // whenever gdtConfig exists, even if they are empty.
            if (ttConfig != null && ttConfig.isEnable()) {
                jsonObj.put("tdid", tdid);
            }
            ADConfig.GDTConfig gdtConfig = adConfig.gdtConfig;
            if (gdtConfig != null) {
                jsonObj.put("userActionSetID", gdtConfig.userActionSetID);
                jsonObj.put("appSecretKey", gdtConfig.appSecretKey);

            }
            XDADs.init(context, jsonObj);
        } catch (JSONException e) {
            XDLogger.e("init ADs SDK error: " + e);
        } catch (Throwable e) {
            XDLogger.w("init ADs SDK error: " + e + ",can be ignored if not use.");
        }
    }

    /**
     * Unlike the purchase path, this runs without checkADConfigEnable. The SP key "id" holds a
     * comma-joined list of every user ID passed in. With "a,b" stored, user "c" is appended and
     * gets REGISTER plus LOGIN, while user "b" gets only LOGIN. Matching is on whole IDs, so "ab"
     * does not match "a".
     */
    public static void logRegisterLoginEventWithUniqueID(String userId, String method) {
        boolean needLogRegister = true;
        SP sp = SP.getSP(SP_NAME_UNIQUE_ID);
        String ids = sp.getString("id", null);
        // The ID is recorded before any action is logged, so a later failure in XDADs still leaves
        // the user marked and no register will be retried.
        if (ids == null) {
            sp.putString("id", userId);
        } else {
            List<String> splitIds = Arrays.asList(ids.split(","));
            if (splitIds.contains(userId)) {
                //not log register event
                needLogRegister = false;
            } else {
                sp.putString("id", ids + "," + userId);
            }
        }
        // The same {"method", "isSuccess": true} payload is used for both REGISTER and LOGIN.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", method);
            jsonObject.put("isSuccess", true);

            if (needLogRegister) {
                // 注册并登录
                XDADs.logPredefinedAction(XDADsActionType.REGISTER, jsonObject.toString());
                XDGBHelper.Companion.getInstance().onRegister(userId);
            }
            // 登录
            XDADs.logPredefinedAction(XDADsActionType.LOGIN, jsonObject.toString());
            XDGBHelper.Companion.getInstance().onLogin(userId);

            // log unique id
            jsonObject = new JSONObject();
            jsonObject.put("userUniqueID", userId);
            XDADs.logPredefinedAction(XDADsActionType.USER_UNIQUE_ID, jsonObject.toString());
        } catch (JSONException e) {
            XDLogger.e("ADs SDK logRegisterLoginEventWithUniqueID error: " + e.getMessage());
        } catch (Throwable e) {
            XDLogger.w("ADs SDK logRegisterLoginEventWithUniqueID error: " + e.getMessage() + ", can be ignored if not use.");
        }
    }

    /**
     * Logs PURCHASE only if the ad config is usable and the server says "charge" events need
     * reporting for the current user. With no user logged in, an empty user ID is sent.
     */
    public static void logPurchaseEvent(final ADsPurchaseBean purchaseBean) {
        if (!checkADConfigEnable()) {
            XDLogger.w("ADs SDK logPurchaseEvent error: ADs SDK config is not enable, can be ignored if not use.");
            return;
        }
        XDGUser currentUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        String userId = currentUser != null ? currentUser.getId() : "";
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        String tapClientId = (xdConfig != null && xdConfig.tapSdkConfig != null) ? xdConfig.tapSdkConfig.getClientId() : null;
        Api.getInstance().getDBApiService().checkClientReportEvent(userId, "charge", tapClientId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<CheckADReportStatus>() {
                    @Override
                    public void onSuccess(CheckADReportStatus response) {
                        if (response != null && response.getNeedReport()) {
                            try {
                                // The bean is serialised with Gson and then parsed back into a
                                // JSONObject. A result that is not a JSON object ends in the
                                // JSONException branch instead of logging.
                                JSONObject jsonObject = new JSONObject(GsonUtils.obj2Json(purchaseBean));
                                XDADs.logPredefinedAction(XDADsActionType.PURCHASE, jsonObject.toString());
                            } catch (JSONException e) {
                                XDLogger.w("ADs SDK logPurchaseEvent error: " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errCode, XDGError errMsg) {
                        XDLogger.w("ADs SDK logPurchaseEvent error: " + errMsg.getMessage());
                    }
                }));
    }

    /**
     * Fetches server-listed events, logs each one through XDADs, and then confirms completion with
     * reportEventComplete.
     */
    public static void checkNeedReportEvents() {
        if (!checkADConfigEnable()) {
            XDLogger.w("ADs SDK checkNeedReportEvents error: ADs SDK config is not enable, can be ignored if not use.");
            return;
        }
        // Claims the guard. A call that arrives while a chain is still running returns here. The
        // guard is released only in the observer's onSuccess and onFailure below.
        if (!isCheckingReportLoading.compareAndSet(false, true)) {
            return;
        }
        XDGUser currentUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        String userId = currentUser != null ? currentUser.getId() : "";
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        String tapClientId = (xdConfig != null && xdConfig.tapSdkConfig != null) ? xdConfig.tapSdkConfig.getClientId() : null;
        Api.getInstance().getDBApiService().getNeedReportEvents(userId, tapClientId)
                .flatMap(new Function<ADNeedReportEventData, ObservableSource<ADReportCompleteResult>>() {
                    @Override
                    public ObservableSource<ADReportCompleteResult> apply(ADNeedReportEventData eventsData) {
                        if (eventsData != null) {
                            int interval = eventsData.getInterval();
                            // A positive interval schedules another full check, so an interval of
                            // 30 runs checkNeedReportEvents again 30 s later. This happens even
                            // when the event list is empty. If the current chain has not released
                            // the guard by then, that run returns at the guard.
                            if (interval > 0) {
                                Single.timer(interval, TimeUnit.SECONDS)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new SingleObserver<Long>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }

                                            @Override
                                            public void onSuccess(Long t) {
                                                checkNeedReportEvents();
                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }
                                        });
                            }
                            List<ADReportEvent> adReportEvents = eventsData.getEvents();
                            if (adReportEvents != null && !adReportEvents.isEmpty()) {
                                for (ADReportEvent event : adReportEvents) {
                                    String eventName = event.getEventName();
                                    // Events with an empty name are skipped with a warning, but
                                    // they still count toward a non-empty list.
                                    if (!TextUtils.isEmpty(eventName)) {
                                        JSONObject params = new JSONObject();
                                        Map<String, Object> paramsMap = event.getParamsMap();
                                        if (paramsMap != null && !paramsMap.isEmpty()) {
                                            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                                                try {
                                                    // Entries that JSONObject rejects are dropped one by
                                                    // one, so a single bad value does not lose the other
                                                    // parameters.
                                                    params.put(entry.getKey(), entry.getValue());
                                                } catch (JSONException ignored) {
                                                }
                                            }
                                        }
                                        try {
                                            XDADs.logCustomAction(eventName, params.toString());
                                        } catch (Throwable e) {
                                            XDLogger.w("ADs SDK logNeedReportEvents error: " + e.getMessage());
                                        }
                                    } else {
                                        XDLogger.w("ADs SDK logNeedReportEvents ignore: eventName is empty");
                                    }
                                }
                                // Completion is confirmed whenever the list was non-empty, even if
                                // every event was skipped or XDADs threw while logging it.
                                return reportEventComplete();
                            }
                        }
                        // A null response or an empty event list ends the chain with XDGError
                        // 60040 instead of confirming completion.
                        return Observable.error(new XDGError(60040, "need report events is null or empty, ignore it."));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<ADReportCompleteResult>() {
                    @Override
                    public void onSuccess(ADReportCompleteResult response) {
                        XDLogger.i("ADs SDK reportEventComplete success: " + response.toString());
                        isCheckingReportLoading.set(false);
                    }

                    @Override
                    public void onFailure(int errCode, XDGError errMsg) {
                        XDLogger.w("ADs SDK checkNeedReportEvents error: " + errMsg.getMessage());
                        isCheckingReportLoading.set(false);
                    }
                }));
    }

    /**
     * Builds the completion request from the current user ID ("" when nobody is logged in) and the
     * XD and Tap client IDs, either of which stays null when its config is missing. The request is
     * sent when flatMap subscribes to the returned Observable.
     */
    private static Observable<ADReportCompleteResult> reportEventComplete() {
        XDGUser currentUser = GlobalUserStore.INSTANCE.getCurrentXDUser();
        String userId = currentUser != null ? currentUser.getId() : "";
        String xdClientId = null;
        String tapClientId = null;
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig != null) {
            xdClientId = xdConfig.clientId;
            if (xdConfig.tapSdkConfig != null) {
                tapClientId = xdConfig.tapSdkConfig.getClientId();
            }
        }
        ADReportCompleteParams params = new ADReportCompleteParams(userId, xdClientId, tapClientId);
        return Api.getInstance().getDBApiService().reportEventComplete(params);

    }

    /**
     * Returns null if XDADs throws.
     */
    public static String getADChannelName(Context context) {
        String channel = null;
        try {
            channel = XDADs.getChannelName(context);
        } catch (Throwable e) {
            XDLogger.w("ADs SDK getChannelName error: " + e.getMessage() + ", can be ignored if not use.");
        }
        return channel;
    }

    /**
     * 获取渠道名称
     *
     * @param context Context
     */
    public static String getChannelName(Context context) {
        String channel = getADChannelName(context);
        if (TextUtils.isEmpty(channel)) {
            channel = XDConfigManager.getInstance().getInitChannel();
        }
        if (TextUtils.isEmpty(channel)) {
            XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
            TapSdkConfig tapSdkConfig = xdConfig != null ? xdConfig.tapSdkConfig : null;
            if (tapSdkConfig != null) {
                TapDBConfig tapDBConfig = tapSdkConfig.getTapDBConfig();
                if (tapDBConfig != null) {
                    channel = tapDBConfig.getChannel();
                }
            }
        }
        return TextUtils.isEmpty(channel) ? "" : channel;
    }

    /**
     * Any failure from XDADs is ignored, so toggling debug output can never throw.
     */
    public static void setLoggable(boolean enable) {
        try {
            XDADs.setDebuggable(enable);
        } catch (Throwable ignored) {

        }
    }

    /**
     * Returns "" when the XDADs call throws.
     */
    public static String getClickId(Context context) {
        String clickId = "";
        try {
            clickId = XDADs.getClickId(context);
        } catch (Throwable e) {
            XDLogger.w("ADs SDK getClickId error: " + e.getMessage() + ", can be ignored if not use.");
        }
        return clickId;
    }

    /**
     * 检查XD配置类中的广告配置是否可用<br/>
     * 若CN环境配置了穿山甲或广点通，则认为可用
     *
     * @return true，有效; otherwise, false
     */
    private static boolean checkADConfigEnable() {
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        if (xdConfig == null) {
            return false;
        }
        // Outside the CN region this is false whatever adConfig holds. Inside it, GDT counts as
        // usable only when userActionSetID is non-empty, which is stricter than initADsSDK, where
        // any non-null gdtConfig is passed on.
        if (xdConfig.getRegionType() == RegionType.CN) {
            ADConfig adConfig = xdConfig.adConfig;
            if (adConfig == null) {
                return false;
            }
            ADConfig.TTConfig ttConfig = adConfig.ttConfig;
            if (ttConfig != null && ttConfig.isEnable()) {
                return true;
            }
            ADConfig.GDTConfig gdtConfig = adConfig.gdtConfig;
            return gdtConfig != null && !TextUtils.isEmpty(gdtConfig.userActionSetID);
        }
        return false;
    }

}
