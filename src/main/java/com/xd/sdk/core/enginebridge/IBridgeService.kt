package com.xd.sdk.core.enginebridge

/**
 * 用于业务代码标识被Bridge注册过的类
 */
interface IBridgeService
