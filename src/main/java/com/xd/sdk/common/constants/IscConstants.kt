/*
 * Named strings for optional SDK services: each service has a short simple name paired with a
 * fully qualified class name string, for account, payment, UPPay, third-party login, tracking and
 * push, plus method name strings used with them.
 */
package com.xd.sdk.common.constants

object IscConstants {
    /**
     * method name
     */
    const val METHOD_INIT = "init"

    /**
     * 通用账号 Service 名称
     */
    const val ISC_ACCOUNT_SERVICE_SIMPLE_NAME = "XDAccount"
    /**
     * The class name is a plain string constant, so moving or renaming that class does not update
     * it; both must change together.
     */
    const val ISC_ACCOUNT_CLASS_NAME = "com.xd.sdk.account.isc.IscXDAccountService"

    /**
     * 通用支付 Service 名称
     */
    const val ISC_PAYMENT_SERVICE_SIMPLE_NAME = "XDPayment"
    const val ISC_PAYMENT_CLASS_NAME = "com.xd.sdk.payment.isc.IscXDPaymentService"

    /**
     * UPPay Service 名称
     */
    const val ISC_PAYMENT_UPPAY_SERVICE_SIMPLE_NAME = "XDPaymentUPPay"
    const val ISC_PAYMENT_UPPAY_CLASS_NAME = "com.xd.sdk.payment.uppay.isc.IscPaymentUPPay"

    /**
     * 三方登录 Service 名称
     */
    const val ISC_THIRD_LOGIN_SERVICE_SIMPLE_NAME = "XDThirdLogin"
    const val ISC_THIRD_LOGIN_CLASS_NAME = "com.xd.third.login.isc.IscThirdLoginService"

    /**
     * A second third-party login service with its own simple name and class name, separate from
     * the pair above.
     */
    const val ISC_THIRD_LOGIN_CN_SERVICE_SIMPLE_NAME = "XDThirdLoginCN"
    const val ISC_THIRD_LOGIN_CN_CLASS_NAME = "com.xd.third.logincn.isc.IscThirdLoginCNService"

    /**
     * 第三方 Track Service 名称
     */
    const val ISC_THIRD_TRACK_SERVICE_SIMPLE_NAME = "XDThirdTrack"
    const val ISC_THIRD_TRACK_CLASS_NAME = "com.xd.thrid.track.isc.IscThirdTrackService"

    /**
     * 方法名
     */
    const val ISC_CHECK_REFUND_STATUS_WITH_UI_METHOD_NAME = "checkRefundStatusWithUI"
    const val ISC_CHECK_INCOMPLETE_TRANSACTION_4_UPLOAD_METHOD_NAME = "checkIncompleteTransaction4Upload"


    /**
     * These are method names rather than services, so they have no class name pair.
     */
    const val ISC_ALI_PHONE_AUTH_ENV_AVAILABLE_METHOD_NAME = "isEnvAvailable"
    const val ISC_START_ALI_ONE_KEY_SIGN_IN_METHOD_NAME = "startAliOneKeySignIn"

    /**
     * Push Service 名称
     */
    const val SERVICE_SIMPLE_NAME_PUSH = "XDPush"
    const val SERVICE_NAME_PUSH = "com.xd.sdk.push.isc.IscPushService"

    /**
     * 注册推送
     */
    const val METHOD_REGISTER_PUSH = "registerPush"
}
