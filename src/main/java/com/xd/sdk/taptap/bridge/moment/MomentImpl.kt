/*
 * Implements Moment on XDTapMoment and turns each TapTap moment callback into a JSON object
 * holding a code and a msg. openScene and publish log and return on a null or empty argument
 * instead of calling through, while the other calls pass straight on. publish also parses its JSON
 * string into PublishMetaData before handing it over.
 */
package com.xd.sdk.taptap.bridge.moment

import com.taptap.sdk.moment.TapTapMoment
import com.taptap.sdk.moment.model.PublishMetaData
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.taptap.XDTapMoment

internal class MomentImpl : Moment {
    override fun setCallback(callback: ((String) -> Unit)?) {
        XDTapMoment.setCallback(object : TapTapMoment.TapTapMomentCallback {
            // A null msg is sent as an empty string, so code 2 with no message yields
            // {"code":2,"msg":""}.
            override fun onCallback(code: Int, msg: String?) {
                callback?.invoke(
                    GsonUtils.obj2Json(
                        mapOf(
                            "code" to code,
                            "msg" to (msg ?: "")
                        )
                    )
                )
            }
        })
    }

    override fun fetchNotification() {
        XDTapMoment.fetchNotification()
    }

    override fun open() {
        XDTapMoment.open()
    }

    override fun openScene(sceneId: String?) {
        if (sceneId.isNullOrEmpty()) {
            XDLogger.e("[TapTapWrapper] openScene failed: sceneId is null or empty")
            return
        }
        XDTapMoment.openScene(sceneId)
    }

    /**
     * title and content go through unchecked, even when null, unlike the arguments of openScene
     * and publish.
     */
    override fun closeWithTitle(title: String?, content: String?) {
        XDTapMoment.closeWithTitle(title, content)
    }

    override fun close() {
        XDTapMoment.close()
    }

    override fun publish(metadataJson: String?) {
        if (metadataJson.isNullOrEmpty()) {
            XDLogger.e("[TapTapWrapper] publish failed: metadataJson is null or empty")
            return
        }
        // Parsing runs inside runCatching, so malformed JSON is logged with its message instead of
        // throwing to the caller.
        runCatching {
            val metaData: PublishMetaData? = GsonUtils.json2Obj(metadataJson, PublishMetaData::class.java)
            metaData
        }.onSuccess {
            // Parsing may yield null (e.g. for a JSON "null"), in which case nothing is published
            if (it != null) {
                XDTapMoment.publish(it)
            }
        }.onFailure {
            XDLogger.e("[TapTapWrapper] publish failed: ${it.message}")
        }
    }
}
