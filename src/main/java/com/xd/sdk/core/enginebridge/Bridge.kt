package com.xd.sdk.core.enginebridge

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException

/**
 * Description: Engine 与 SDK 通信桥梁，此实现类供 Engine 端调用，在 Kotlin 和 Java 中需按如下方式调用
 * 初始化: Bridge.getInstance().init(activity)
 * 注册: Bridge.getInstance().registerHandler(json, callback)
 * 调用: Bridge.getInstance().callHandler(json)
 * 在 Unreal 引擎中, 通过 native 方法 nativeOnResult 回调 Engine 端
 */
class Bridge private constructor() : IBridge {
    companion object {
        @Volatile
        private var _instance: Bridge? = null

        const val TAG = "EngineBridge"

        /**
         * 获取桥梁单例实例
         */
        @JvmStatic
        fun getInstance(): Bridge {
            // Double-checked locking; @Volatile makes a finished instance visible to other threads
            // without taking the lock.
            return _instance ?: synchronized(Bridge::class) {
                _instance ?: Bridge().also { _instance = it }
            }
        }
    }

    private var atyWeakRef: WeakReference<Activity>? = null

    // 用于管理 BridgeCallback, 当调用方需要 callback 时, 通过 callbackId 管理每个 callback
    private val bridgeCallbackMaps: ConcurrentHashMap<String, IBridgeCallback> by lazy {
        ConcurrentHashMap<String, IBridgeCallback>()
    }

    // 事件回调的 Handler
    private var engineHandler: Handler? = null

    override fun init(activity: Activity?) {
        XDLogger.i(TAG, "init!")
        // Held weakly so the bridge does not keep the Activity alive; once it is collected,
        // registerHandler drops commands until init is called again.
        this.atyWeakRef = WeakReference(activity)
    }

    override fun registerHandler(json: String?, callback: IBridgeCallback?) {
        XDLogger.i(TAG, "Command from Engine Bridge: $json")
        if (getActivity() == null) {
            XDLogger.i(TAG, "Bridge must be init first!")
            return
        }
        // 1.解析 json, 获取命令对象 command
        val command = GsonUtils.json2Obj(json, BridgeCommand::class.java)
        if (command != null) {
            // The first callback stored for a callbackId wins; later commands with the same id
            // reuse the stored one.
            if (callback != null && command.callback && !bridgeCallbackMaps.containsKey(command.callbackId)) {
                // 当前有等待事件回调，将 callback 存入集合
                bridgeCallbackMaps[command.callbackId] = callback
            }
        }
        // The callback map is touched only after a successful parse; a null command stores
        // nothing.
        if (command == null) {
            XDLogger.e("Parse command error, command is null")
            return
        }
        // 2.创建自定义 Handler 接受事件回调
        createEngineHandler()
        // 3.判断当前调用线程，若不在主线程，回到主线程，执行协议指令事件
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            // 不在主线程，回到主线程
            getActivity()?.runOnUiThread { execute(command, callback) }
            // Off the main thread this returns before execute runs, so results arrive
            // asynchronously.
            return
        }
        execute(command, callback)
    }

    /**
     * 创建接收处理事件回调 Handler，事件回调通过 Handler 送回引擎调用线程
     */
    private fun createEngineHandler() {
        // 当前不在主线程，engineHandler 未创建，开始创建 Handler，用于接收事件回调
        if (Thread.currentThread() != Looper.getMainLooper().thread && engineHandler == null) {
            // Runs only on a non-main thread and only while engineHandler is unset: the first such
            // caller's thread with a looper receives every later Handler result.
            if (Looper.myLooper() != null) {
                // 当前线程存在 loop 循环，则直接构造 Handler
                constructorEngineHandler()
            }
            // 当前线程不存在 loop 时不创建 Handler：loop() 会阻塞调用线程，指令也就不会执行；结果由 sendMessage 直接交给 callback
        }
    }

    private fun constructorEngineHandler() {
        // Bound to the calling thread's looper, so callbacks run on that thread, not the UI
        // thread.
        engineHandler = Looper.myLooper()?.let { looper ->
            Handler(looper, Handler.Callback { message ->
                // 此 Handler 绑定当前线程的 looper，sendMessage 发送的执行结果在此交给对应的 callback
                XDLogger.i(TAG, "EngineHandler Thread: ${Thread.currentThread().name}\nMessage: ${message.obj}")
                val result = message.obj as? BridgeResult
                if (result != null) {
                    val currentCallback = bridgeCallbackMaps[result.callbackId]
                    currentCallback?.onResult(GsonUtils.obj2Json(result))
                    if (result.onceTime) {
                        XDLogger.i(TAG, "CallbackHolder remove currentCallback: ${result.callbackId}")
                        bridgeCallbackMaps.remove(result.callbackId)
                    }
                    XDLogger.i(TAG, "CallbackHolder Last: ${bridgeCallbackMaps.size}")
                }
                // Returning false also lets Handler.handleMessage run; a plain Handler does
                // nothing there.
                return@Callback false
            })
        }
    }

    /**
     * 执行协议指令，开始反射，调用方法执行处理
     */
    private fun execute(command: BridgeCommand, callback: IBridgeCallback?) {
        XDLogger.i(TAG, "BridgeExecutor execute command")
        try {
            BridgeExecutor().execute(command) {
                // Results use code 0 for success and -1 for a BridgeException, which carries its
                // message.
                sendMessage(BridgeResult(0, "Success", command.callbackId, it, command.onceTime), callback)
            }
        } catch (e: BridgeException) {
            XDLogger.i(TAG, "BridgeExecutor execute error: ${e.message}")
            sendMessage(BridgeResult(-1, e.message ?: "", command.callbackId, "", command.onceTime), callback)
        }
    }

    /**
     * 向引擎线程反馈事件处理结果，尝试通过 engineHandler 发送消息
     */
    private fun sendMessage(result: BridgeResult, callback: IBridgeCallback?) {
        // Unreal, or no engineHandler (main-thread caller, or callers without a looper), calls the
        // callback directly on the current thread.
        if (!BridgeReflectUtils.isUnrealEngine() && engineHandler != null) {
            // 1.构造反馈消息，注入 result 至 message
            val message = Message.obtain()
            message.obj = result
            XDLogger.i(TAG, "EngineHandler send message to Engine")
            // A false return means the looper is quitting; execute does not catch this exception,
            // so it reaches its caller.
            if (engineHandler?.sendMessage(message) == false) {
                throw RejectedExecutionException("Current Thread is Shutting Down")
            }
        } else {
            callback?.onResult(GsonUtils.obj2Json(result))
            if (result.onceTime && result.callbackId != null) {
                bridgeCallbackMaps.remove(result.callbackId)
            }
        }
    }

    override fun callHandler(json: String?) {
        // 解析 json 命令并执行
        registerHandler(json) {
            try {
                // Results reach the engine only under Unreal; otherwise the callback ignores them.
                if (BridgeReflectUtils.isUnrealEngine()) {
                    XDLogger.i(TAG, "BridgeCallback send Message to Unreal Engine")
                    nativeOnResult(it)
                }
            } catch (e: UnsatisfiedLinkError) {
                e.printStackTrace()
                XDLogger.e("BridgeCallback callHandler error: ${e.message}")
            }
        }
    }

    override fun register(clz: Class<out IBridgeService>, service: IBridgeService) {
        // An illegal class is replaced by the legal service derived from it; if there is none,
        // ServiceError is thrown.
        if (BridgeReflectUtils.checkServiceLegal(clz)) {
            BridgeHolder.register(clz, service)
        } else {
            BridgeReflectUtils.getLegalService(clz)?.let {
                BridgeHolder.register(it, service)
            } ?: run {
                throw BridgeException.ServiceError()
            }
        }
    }

    fun getActivity(): Activity? {
        return atyWeakRef?.get()
    }

    /**
     * 提供 native 方法，允许 Java 层传递 [String] 类型参数
     */
    @Synchronized
    @Throws(BridgeException::class)
    external fun nativeOnResult(json: String)

}
