package tw.prirolor.taxidispatch.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

/** 新版 APK 下載：交給 Android 的 DownloadManager（通知列可見，存到「下載」資料夾）。 */
object ApkUpdater {

    fun download(context: Context, url: String): Long {
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
            .setTitle("派單板新版")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment ?: "taxidispatch.apk")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return manager.enqueue(request)
    }
}
