/*
 * Shows the CN checkout dialog. It displays the product's name and price, lists the
 * server-configured payment methods as selectable rows, and starts the chosen channel on confirm.
 * initView builds the rows into methods and methodViews, which share one index. select() keeps the
 * highlighted row and the selected field in step. confirm() then takes methods[selected] down one
 * of three paths: the QR-code flow, a native pay task started through TDSGlobalPaymentComponent,
 * or a 60030 result when no task can be made. Every path dismisses the dialog before it reports.
 */
package com.xd.sdk.payment.ui.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xd.sdk.common.constants.IscConstants;
import com.xd.sdk.common.entities.PaymentMethodConfig;
import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.StringUtils;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.core.isc.IscServiceManager;
import com.xd.sdk.core.ui.BaseDialogFragment;
import com.xd.sdk.payment.R;
import com.xd.sdk.payment.analytics.PaymentLogger;
import com.xd.sdk.payment.api.AbsPayTask;
import com.xd.sdk.payment.api.PayDetailsParams;
import com.xd.sdk.payment.callback.LegacyPaymentCallback;
import com.xd.sdk.payment.entities.ADPurchaseEventParamsBean;
import com.xd.sdk.payment.entities.PayChannelTypeBean;
import com.xd.sdk.payment.entities.ProductSkuInfo;
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.sdk.payment.impl.CNPaymentComponent;
import com.xd.sdk.payment.impl.TDSGlobalPaymentComponent;
import com.xd.sdk.payment.impl.alipay.AlipayTaskImpl;
import com.xd.sdk.payment.impl.wechatpay.WechatPayTaskImpl;
import com.xd.sdk.payment.ui.checkout.model.DisplayType;
import com.xd.sdk.payment.ui.checkout.model.PaymentMethodDisplayInfo;
import com.xd.sdk.payment.ui.checkout.model.PaymentMethodDisplayInfoKt;
import com.xd.sdk.payment.wallet.LegacyPaymentResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 国内收银台：商品名称与价格，服务端配置的支付方式（按权重排序，默认选中推荐项），
 * 确认后走所选渠道：未安装应用的扫码支付，或支付宝、微信、云闪付的原生支付。关闭或返回为用户取消。
 */
public class CheckoutDialog extends BaseDialogFragment {
    public static final String TAG = "CheckoutDialog";

    private PayDetailsParams payDetailsParams;
    private ProductSkuInfo productSkuInfo;
    private LegacyPaymentCallback<Object> paymentCallback;
    private final List<PaymentMethodDisplayInfo> methods = new ArrayList<>();
    private final List<View> methodViews = new ArrayList<>();
    /**
     * Index into methods and methodViews. It stays 0 unless a recommended method is found, so the
     * top-weighted row is the default.
     */
    private int selected;

    /**
     * The inputs are kept in fields rather than in the arguments bundle.
     */
    public static CheckoutDialog newInstance(PayDetailsParams payDetailsParams, ProductSkuInfo productSkuInfo,
                                             LegacyPaymentCallback<Object> paymentCallback) {
        CheckoutDialog dialog = new CheckoutDialog();
        dialog.payDetailsParams = payDetailsParams;
        dialog.productSkuInfo = productSkuInfo;
        dialog.paymentCallback = paymentCallback;
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_checkout;
    }

    @Override
    public void initView(View view) {
        Activity activity = getActivity();
        // Without a live activity or a product, no views are filled and no methods are listed.
        if (ActivityUtils.isActivityNotAlive(activity) || productSkuInfo == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.tv_product_name_title)).setText(productSkuInfo.productSkuName);
        ((TextView) view.findViewById(R.id.tv_price)).setText(TextUtils.isEmpty(productSkuInfo.displayPrice)
                ? "¥" + productSkuInfo.salePrice : productSkuInfo.displayPrice);
        view.findViewById(R.id.iv_close).setOnClickListener(v -> cancel());

        // 服务端配置的支付方式，权重大的在前
        List<PaymentMethodConfig> configs = new ArrayList<>(XDConfigManager.getInstance().getPaymentMethodConfigs());
        // Sorts by weight, highest first. Weights 5, 10 and 8 come out in the order 10, 8, 5.
        configs.sort((a, b) -> Integer.compare(b.getWeight(), a.getWeight()));
        // Clears both lists first, so a second initView on the same instance does not double the
        // rows or shift the indexes.
        methods.clear();
        methodViews.clear();
        ViewGroup container = view.findViewById(R.id.ll_pay_channel_container);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (PaymentMethodConfig config : configs) {
            // Maps each config to its icon, name, recommend flag, display type and QR-code choice
            // for the current activity.
            PaymentMethodDisplayInfo info = PaymentMethodDisplayInfoKt.map2DisplayInfo(config, activity);
            View item = inflater.inflate(R.layout.xdg_pay_item_cn_native_pay_channel, container, false);
            ((ImageView) item.findViewById(R.id.iv_pay_channel_logo)).setImageResource(info.getIcon());
            ((TextView) item.findViewById(R.id.tv_pay_channel_name)).setText(info.getDisplayName());
            TextView recommend = item.findViewById(R.id.tv_recommend_flag);
            recommend.setText(Res.getStringValue(activity, "xdg_pay_method_recommend"));
            recommend.setVisibility(info.isRecommend() ? View.VISIBLE : View.GONE);
            // The row's index is taken before it is added, so it matches the item's position in
            // both lists.
            final int index = methods.size();
            item.setOnClickListener(v -> select(index));
            // hasRecommended only sees the rows added so far, so the first recommended method in
            // weight order wins. Later recommended rows still show the flag but are not
            // preselected.
            if (info.isRecommend() && !hasRecommended()) {
                selected = index;
            }
            methods.add(info);
            methodViews.add(item);
            container.addView(item);
        }
        // Highlights the default row. If there are no methods, nothing is highlighted and selected
        // stays 0.
        select(selected);

        TextView confirm = view.findViewById(R.id.btn_pay_confirm);
        confirm.setText(Res.getStringValue(activity, "xdg_pay_confirm"));
        confirm.setOnClickListener(v -> confirm());
    }

    private boolean hasRecommended() {
        for (PaymentMethodDisplayInfo info : methods) {
            if (info.isRecommend()) return true;
        }
        return false;
    }

    /**
     * Marks exactly one row as selected. Every other row is cleared, so tapping a new row
     * unhighlights the old one.
     */
    private void select(int index) {
        selected = index;
        for (int i = 0; i < methodViews.size(); i++) {
            methodViews.get(i).setSelected(i == index);
        }
    }

    @Override
    protected void onDialogBackPressed() {
        cancel();
    }

    /**
     * Closing, tapping the close icon or pressing back reports 60010 with no purchase data.
     */
    private void cancel() {
        dismissAllowingStateLoss();
        if (paymentCallback != null) {
            paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60010, "用户取消"), null);
        }
    }

    /**
     * confirm() does nothing while the activity is gone. The dialog stays open and no result is
     * sent.
     */
    private void confirm() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        // The dialog is dismissed before any path runs, so each outcome is reported by the
        // callback or by the flow that is started.
        dismissAllowingStateLoss();
        // An empty method list is reported as 60030 instead of indexing into it.
        if (methods.isEmpty()) {
            // 服务端没有配置支付方式
            if (paymentCallback != null) {
                paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60030, "no payment method configured"), null);
            }
            return;
        }
        PaymentMethodDisplayInfo method = methods.get(selected);
        DisplayType displayType = method.getDisplayType();
        // Records the chosen channel for payment analytics before the flow starts.
        PaymentLogger.getInstance().setPaymentProcessChooseChannel(displayType.getChannel());
        double price = StringUtils.toDouble(productSkuInfo.salePrice);
        // Methods marked for QR code go to the scan-to-pay flow instead of a native app. The
        // quantity is always "1".
        if (method.getUseQrCode()) {
            CNPaymentComponent.startScanQRCodePaymentProcess(activity, payDetailsParams, productSkuInfo,
                    PayChannelTypeBean.generateByPayType(displayType.getPayType()),
                    new XDGPurchaseEventParametersBean(payDetailsParams.getGameOrderId(), payDetailsParams.getProductId(),
                            price, productSkuInfo.currency, "1"),
                    paymentCallback);
            return;
        }
        // A null task means the display type has no task here. The user gets 60030 with the pay
        // type in the message.
        AbsPayTask payTask = createPayTask(displayType);
        if (payTask == null) {
            if (paymentCallback != null) {
                paymentCallback.onPaymentCallbackReal(new LegacyPaymentResult(60030,
                        "unsupported payType: " + displayType.getPayType()), null);
            }
            return;
        }
        // The native task carries the purchase event data: game order, product, price, currency,
        // quantity "1", product name and pay type.
        payTask.setPurchaseEventParametersBean(new ADPurchaseEventParamsBean(payDetailsParams.getGameOrderId(),
                payDetailsParams.getProductId(), price, productSkuInfo.currency, "1", productSkuInfo.productSkuName,
                displayType.getPayType()));
        TDSGlobalPaymentComponent.getInstance().startCNNativePayProcess(activity, payTask, payDetailsParams, productSkuInfo, paymentCallback);
    }

    /**
     * Alipay and WeChat Pay are matched by their singleton instances. Every other display type is
     * asked of the UnionPay service through ISC.
     */
    private AbsPayTask createPayTask(DisplayType displayType) {
        if (displayType == DisplayType.Alipay.INSTANCE) {
            return new AlipayTaskImpl();
        }
        if (displayType == DisplayType.WeChatPay.INSTANCE) {
            return new WechatPayTaskImpl();
        }
        try {
            // 云闪付在单独的模块中，经 ISC 获取
            return IscServiceManager.INSTANCE.getService(IscConstants.ISC_PAYMENT_UPPAY_SERVICE_SIMPLE_NAME)
                    .getMethod("getUPPayTaskImpl").call();
        } catch (Exception e) {
            XDLogger.e("get UPPay task error: " + e.getMessage());
            return null;
        }
    }
}
