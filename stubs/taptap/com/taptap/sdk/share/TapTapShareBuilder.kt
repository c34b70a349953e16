// Stand-in for the TapTap SDK v4 share to the TapTap client (the maker's SDK): the post goes to the
// installed client as a plain Android share of its title, text and images, with the game's app id
// (hashtags and group label have no place there). Answers 0 when handed over, -1 when no client
// is installed (then the fail URL, if any, is opened), -2 when the client takes no share.
package com.taptap.sdk.share

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.taptap.sdk.share.utils.TapTapShareUtil

class TapTapShareBuilder {
    private var title = ""
    private var contents = ""
    private var footerImageUrls: List<Uri> = emptyList()
    private var failUrl: String? = null
    private var appId = ""

    fun addAppId(appId: String) = apply { this.appId = appId }
    fun addTitle(title: String) = apply { this.title = title }
    fun addContents(contents: String) = apply { this.contents = contents }
    fun addHashtagIds(hashtagIds: String) = this
    fun addGroupLabelId(groupLabelId: String) = this
    fun addFooterImageUrls(urls: ArrayList<Uri>?) = apply { footerImageUrls = urls.orEmpty() }
    fun addFailUrl(failUrl: String) = apply { this.failUrl = failUrl }

    fun build() = Share(appId, title, contents, footerImageUrls, failUrl)

    class Share internal constructor(
        private val appId: String,
        private val title: String,
        private val contents: String,
        private val images: List<Uri>,
        private val failUrl: String?,
    ) {
        fun share(context: Context): Int {
            val newTask = if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
            val client = TapTapShareUtil.installedClient(context)
            if (client == null) {
                failUrl?.let { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(newTask)) } }
                return -1
            }
            val intent = Intent(if (images.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
                .setPackage(client)
                .setType(if (images.isEmpty()) "text/plain" else "image/*")
                .putExtra("app_id", appId)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, contents)
                .addFlags(newTask or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (images.size == 1) intent.putExtra(Intent.EXTRA_STREAM, images[0])
            if (images.size > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images))
            return try {
                context.startActivity(intent)
                0
            } catch (e: ActivityNotFoundException) {
                -2
            }
        }
    }
}
