package com.xd.sdk.core.constants

/**
 * Description: 异常码，按模块分类
 */
object ResponseCode {

    /**
     * 通用相关Code
     */
    object Common {
        /**
         * 接口调用成功码
         */
        const val SUCCESS = 60000

        /**
         * 接口调用失败码
         */
        const val FAILED = 60001

        /**
         * SDK未初始化码
         */
        const val NOT_INIT = 60002

        /**
         * 不可用服务码
         */
        const val UNAVAILABLE_SERVICE = 60030

        /**
         * 参数非法异常
         */
        const val INVALID_PARAM = 60020

        /**
         * 操作被取消异常
         */
        const val CANCELLED = 60010

        /**
         * 网络错误异常
         */
        const val NETWORK_ERROR = 60040
    }

    /**
     * 账号相关Code
     */
    object Account {
        /**
         * 用户登录标记过期码
         */
        const val TOKEN_EXPIRED = 62002

        /**
         * 不可用账号类型码
         */
        const val TYPE_NOT_AVAILABLE = 62001

        /**
         * 用户未登录码
         */
        const val NOT_LOGIN = 60003

    }

    /**
     * 支付相关Code
     */
    object Payment {
        /**
         * 商品ID非法
         */
        const val INVALID_PRODUCT = 63001

        /**
         * 订单处理中
         */
        const val PROCESSING = 63002

        /**
         * 价格超过最高价限制
         */
        const val PRICE_EXCEEDED = 63003

    }

}
