package com.xd.sdk.payment.entities

import java.io.Serializable

/**
 * 扫码支付信息 / QR Code Payment Information
 */
data class ScanQRCodePayInfo(
    /** 支付方式标识 / Payment method identifier */
    val payType: String,

    /** 支付URL / Payment URL */
    val payUrl: String,

    /** 交易编号 / Transaction number */
    val tradeNo: String,

    /** 轮询间隔时间 / Polling interval time */
    val pollingTime: Int,

    /** 当前时间 / Current time */
    val nowTime: Long,

    /** 过期时间 / Expiration time */
    val timeExpire: Long,

    /** 支付金额 / Payment amount */
    val amount: Double
): Serializable
