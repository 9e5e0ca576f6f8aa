/*
 * Serves PNG images from the cache directory's share subfolder to other apps as read-only content
 * URIs. The companion builds a URI whose last path segment is the file's name. openFile and query
 * map that segment back to a file under cacheDir/share: openFile opens it and query describes it.
 * Writes are not supported: insert returns null, and delete and update report zero rows.
 */
package cc.galvevo.quiz.parent

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * 对缓存目录 share/ 下的分享图开只读 content:// URI。
 */
class ShareProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val name = uri.lastPathSegment ?: return null
        if (name.contains('/') || name.contains("..")) return null  // 防路径穿越
        val f = File(File(context!!.cacheDir, "share"), name)
        if (!f.exists()) return null
        // The requested mode string is ignored, so the descriptor is always read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = "image/png"

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // 固定返回显示名与文件大小两列，不按请求的列过滤
        val name = uri.lastPathSegment ?: return null
        // File.length() returns 0 for a file that does not exist, so the size column is 0 in that
        // case.
        val f = File(File(context!!.cacheDir, "share"), name)
        val cols = arrayOf("_display_name", "_size")
        val cur = MatrixCursor(cols)
        // The display name is the same fixed value for every file; only the size comes from the
        // file itself.
        cur.addRow(arrayOf<Any>("控屏博士.png", f.length()))
        return cur
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** 按真实文件名构造对外 content:// URI（authority=<pkg>.share） */
        fun uri(act: Activity, f: File): Uri =
            Uri.parse("content://${act.packageName}.share/${f.name}")
    }
}
