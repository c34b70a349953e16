package com.xd.sdk.core.utils.image

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import com.xd.sdk.common.net.HostManager
import com.xd.sdk.common.utils.XDLogger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

/**
 * 网络图片加载：在后台线程下载并解码，再回到主线程设置到ImageView
 */
class ImageLoader private constructor() {

    private var url: String? = null

    fun load(url: String): ImageLoader {
        this.url = url
        return this
    }

    fun into(imageView: ImageView) {
        // The url goes through the SDK's host replacement pairs, as its other requests do.
        val request = Request.Builder().url(HostManager.getReplacedHost(url ?: return)).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                XDLogger.w("ImageLoader load $url failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val bitmap = response.use { BitmapFactory.decodeStream(it.body?.byteStream()) }
                if (bitmap == null) {
                    XDLogger.w("ImageLoader load $url failed: ${response.code}")
                    return
                }
                Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
            }
        })
    }

    companion object {
        private val client: OkHttpClient by lazy { OkHttpClient() }

        @JvmStatic
        fun get(context: Context?): ImageLoader = ImageLoader()
    }
}
