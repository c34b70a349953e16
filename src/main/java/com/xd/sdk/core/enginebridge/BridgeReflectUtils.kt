package com.xd.sdk.core.enginebridge

import android.app.Activity
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeParam
import com.xd.sdk.core.enginebridge.annotation.BridgeService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Method

/**
 * Description: Bridge 反射工具，校验指令与服务，按方法参数构造调用参数
 */
object BridgeReflectUtils {

    private val unrealEngine: Boolean by lazy {
        listOf("com.epicgames.unreal.GameActivity", "com.epicgames.ue4.GameActivity").any {
            runCatching { Class.forName(it) }.isSuccess
        }
    }

    /**
     * 校验指令：service、method 不能为空，args 必须是 JSON，service 已注册且声明了该 method
     */
    @Throws(BridgeException::class)
    fun checkCommand(command: BridgeCommand) {
        val service: String? = command.service
        val method: String? = command.method
        if (service.isNullOrEmpty()) throw BridgeException.ServiceError("service is empty")
        if (method.isNullOrEmpty()) throw BridgeException.MethodError("method is empty")
        argsJson(command)
        val declared = getRegisterService(command).methods.any {
            it.getAnnotation(BridgeMethod::class.java)?.value == method
        }
        if (!declared) throw BridgeException.MethodError("$service has no method $method")
    }

    fun getRegisterService(command: BridgeCommand): Class<*> {
        return BridgeHolder.getBridgeService(command.service).key
    }

    /**
     * 每个参数一个值：Activity 与 IBridgeCallback 注入，@BridgeParam 参数从 args 中按 key 取值并转换类型；
     * 无法填充的参数不放入结果，结果数量因此少于参数数量
     */
    fun constructorCommandArgs(method: Method, command: BridgeCommand, callback: IBridgeCallback?): Array<*> {
        val args = argsJson(command)
        val values = ArrayList<Any?>()
        method.parameterTypes.forEachIndexed { index, type ->
            when {
                Activity::class.java.isAssignableFrom(type) -> values.add(Bridge.getInstance().getActivity())
                type == IBridgeCallback::class.java -> values.add(callback)
                else -> {
                    val key = method.parameterAnnotations[index].filterIsInstance<BridgeParam>().firstOrNull()?.value
                        ?: return@forEachIndexed
                    val raw = args.opt(key)
                    if (raw == null || raw == JSONObject.NULL) {
                        values.add(null)
                    } else {
                        convert(raw, type)?.let { values.add(it) }
                    }
                }
            }
        }
        return values.toArray()
    }

    private fun argsJson(command: BridgeCommand): JSONObject {
        val args: String? = command.args
        if (args.isNullOrEmpty()) return JSONObject()
        try {
            return JSONObject(args)
        } catch (e: JSONException) {
            throw BridgeException.ParseError("args is not a JSON object")
        }
    }

    private fun convert(raw: Any, type: Class<*>): Any? = when (type) {
        String::class.java -> raw.toString()
        Int::class.javaPrimitiveType, Int::class.javaObjectType ->
            (raw as? Number)?.toInt() ?: raw.toString().toIntOrNull()
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType ->
            raw as? Boolean ?: raw.toString().toBooleanStrictOrNull()
        JSONObject::class.java -> raw as? JSONObject ?: runCatching { JSONObject(raw.toString()) }.getOrNull()
        Array<String>::class.java -> stringList(raw)?.toTypedArray()
        List::class.java, MutableList::class.java -> stringList(raw)
        else -> if (type.isInstance(raw)) raw else null
    }

    private fun stringList(raw: Any): MutableList<String>? {
        val array = raw as? JSONArray ?: runCatching { JSONArray(raw.toString()) }.getOrNull() ?: return null
        return MutableList(array.length()) { array.optString(it) }
    }

    fun isUnrealEngine(): Boolean = unrealEngine

    /**
     * 合法的 Service 是带有 @BridgeService 注解的接口，其方法上的 @BridgeMethod 才能被反射读取
     */
    fun checkServiceLegal(clz: Class<out IBridgeService>): Boolean {
        return clz.isInterface && clz.isAnnotationPresent(BridgeService::class.java)
    }

    /**
     * 从实现类的父类与接口中找到合法的 Service 接口
     */
    @Suppress("UNCHECKED_CAST")
    fun getLegalService(clz: Class<out IBridgeService>): Class<out IBridgeService>? {
        val candidates = (clz.interfaces.toList() + listOfNotNull(clz.superclass))
            .filter { IBridgeService::class.java.isAssignableFrom(it) }
            .map { it as Class<out IBridgeService> }
        return candidates.firstOrNull { checkServiceLegal(it) }
            ?: candidates.firstNotNullOfOrNull { getLegalService(it) }
    }
}
