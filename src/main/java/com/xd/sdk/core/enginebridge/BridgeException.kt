/*
 * Defines the closed set of runtime errors the engine bridge raises, one subclass per failing
 * stage: JSON parsing, service lookup, method naming, and argument matching or invocation.
 */
package com.xd.sdk.core.enginebridge

sealed class BridgeException(msg: String) : RuntimeException(msg) {
    companion object {
        /**
         * Empty input gives an empty suffix, so ArgsError("x") ends with ", expandMessage:x" while
         * ArgsError() adds nothing.
         */
        private fun appendExpandMessage(expandMessage: String): String {
            return if (expandMessage.isNotEmpty()) {
                ", expandMessage:$expandMessage"
            } else {
                ""
            }
        }
    }
    class ParseError(expandMessage: String = "") :
        BridgeException("json解析错误，检查Command是否符合规则${appendExpandMessage(expandMessage)}")
    class ServiceError(expandMessage: String = "") :
        BridgeException("Service异常，检查Service是否注册或者符合规则${appendExpandMessage(expandMessage)}")
    class MethodError(expandMessage: String = "") :
        BridgeException("Method异常，检查Method命名是否正确${appendExpandMessage(expandMessage)}")
    class ArgsError(expandMessage: String = "") :
        BridgeException("参数匹配错误或者执行方法错误，检查参数以及桥接方法执行是否正确${appendExpandMessage(expandMessage)}")
}
