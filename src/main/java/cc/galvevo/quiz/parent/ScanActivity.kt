/*
 * Opens the camera behind a SurfaceView and scans preview frames for a QR code pointing at a
 * bind.html page, then returns its pairing code to the caller as the "code" extra with RESULT_OK.
 * The camera opens only when a surface exists and permission is granted, from surfaceCreated, the
 * permission result or onResume. It is released on pause or surface loss, and the holder field
 * carries the surface between these callbacks. Each frame is decoded as is, then once rotated, and
 * a hit goes to onQr to be checked. A manual-entry dialog reaches the same done step.
 */
package cc.galvevo.quiz.parent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class ScanActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var holder: SurfaceHolder? = null
    private var camera: Camera? = null
    /**
     * Once set, later frames are ignored and done is not reached again from scanning.
     */
    @Volatile private var handled = false
    private lateinit var tip: TextView
    /**
     * Limiting hints to QR_CODE keeps other formats out of the search; the same reader is reused
     * for every frame.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    override fun onCreate(st: Bundle?) {
        super.onCreate(st)
        title = "扫码添加设备"
        val d = resources.displayMetrics.density

        val root = FrameLayout(this)
        val sv = SurfaceView(this)
        sv.holder.addCallback(this)
        root.addView(sv, FrameLayout.LayoutParams(-1, -1))

        val pad = (14 * d).toInt()
        tip = TextView(this).apply {
            text = "对准孩子电视 / 平板上「控屏博士」显示的二维码"
            setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER
            setBackgroundColor(0x99000000.toInt())
            setPadding(pad, pad, pad, pad)
        }
        root.addView(tip, FrameLayout.LayoutParams(-1, -2))

        val manual = Button(this).apply {
            text = "扫不了？手动输入配对码"
            isAllCaps = false; textSize = 15f
            setTextColor(Theme.PRIMARY)
            background = GradientDrawable().apply { cornerRadius = 24 * d; setColor(Color.WHITE) }
            setPadding(pad * 2, pad, pad * 2, pad)
            setOnClickListener { askCode() }
        }
        root.addView(manual, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            bottomMargin = (36 * d).toInt()
        })

        setContentView(root)
        // When permission is already granted, surfaceCreated opens the camera directly; otherwise
        // opening waits for the result callback.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
    }

    override fun onRequestPermissionsResult(rc: Int, perms: Array<out String>, res: IntArray) {
        // If the grant arrives before surfaceCreated, holder is still null and surfaceCreated
        // opens the camera instead.
        if (res.firstOrNull() == PackageManager.PERMISSION_GRANTED) holder?.let { open(it) }
        else tip.text = "没有相机权限，可以点下面手动输入配对码"
    }

    override fun surfaceCreated(h: SurfaceHolder) { holder = h; open(h) }
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
    /**
     * Clearing holder keeps onResume from reopening on a destroyed surface.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { holder = null; release() }

    @Suppress("DEPRECATION")
    private fun open(h: SurfaceHolder) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // open can be reached from three callbacks, so an existing camera makes it a no-op.
        if (camera != null) return
        runCatching {
            val cam = Camera.open()
            camera = cam
            // This rotates only the on-screen preview; frame bytes stay in sensor orientation,
            // which is why onPreviewFrame also tries a rotated copy.
            cam.setDisplayOrientation(90)
            // Focus setup has its own runCatching so a device that rejects the parameters still
            // gets a preview.
            runCatching {
                val p = cam.parameters
                if (p.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                    p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    cam.parameters = p
                }
            }
            cam.setPreviewDisplay(h)
            cam.setPreviewCallback(this)
            cam.startPreview()
        }.onFailure { tip.text = "打不开摄像头，可以点下面手动输入配对码" }
    }

    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        if (handled) return
        val size = cam.parameters.previewSize ?: return
        // Only the first width*height bytes, the luminance plane, are read, over the whole frame
        // with no crop.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
            size.width, size.height, false)
        val result = runCatching {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        }.getOrNull() ?: runCatching {
            // 解不出时旋转一次再试
            // A planar YUV source cannot rotate itself, so its luminance plane is turned here.
            val rot = ByteArray(size.width * size.height)
            // Pixel (x, y) moves to row width-1-x, column y of a height-wide image; for a 640x480
            // frame, (0, 0) lands at index 639*480, the bottom-left corner.
            for (y in 0 until size.height) for (x in 0 until size.width) rot[(size.width - 1 - x) * size.height + y] = data[y * size.width + x]
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(rot, size.height, size.width,
                0, 0, size.height, size.width, false))))
        }.getOrNull()
        // Resetting after each frame keeps one frame's decoder state from carrying into the next.
        reader.reset()
        result?.let { onQr(it.text) }
    }

    private fun onQr(raw: String) {
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return
        // Other QR codes only change the tip, and scanning goes on.
        if (uri.path?.endsWith("/bind.html") != true) {
            tip.text = "这不是控屏博士孩子端的绑定码"
            return
        }
        // Non-digits are dropped, so "1234-5678" yields "12345678"; a missing c becomes "" and
        // fails the length check.
        val code = uri.getQueryParameter("c")?.filter { it.isDigit() } ?: ""
        // A wrong length returns silently and scanning continues.
        if (code.length != 8 && code.length != 4) return
        // When Store.server has no host, mine is null and the host comparison is skipped.
        val mine = Uri.parse(Store.server).host
        if (mine != null && !mine.equals(uri.host, ignoreCase = true)) {
            tip.text = "这个码属于服务器 ${uri.host}，和家长端连接的 $mine 不一致，不能绑定"
            return
        }
        // The flag is checked again right before it is set, so done runs once.
        if (handled) return
        handled = true
        done(code)
    }

    private fun askCode() {
        val input = EditText(this).apply {
            hint = "孩子设备上显示的 8 位数字"
            inputType = InputType.TYPE_CLASS_NUMBER
            // Up to 9 characters can be typed, but only 4 or 8 digits are accepted below.
            filters = arrayOf(InputFilter.LengthFilter(9))
        }
        AlertDialog.Builder(this)
            .setTitle("输入配对码")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val c = input.text.toString().filter { it.isDigit() }
                if (c.length == 8 || c.length == 4) done(c) else toast("配对码是 8 位数字")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun done(code: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("code", code))
        finish()
    }

    /**
     * Releasing on pause frees the camera; onResume reopens it only if the surface still exists.
     */
    override fun onPause() { super.onPause(); release() }
    override fun onResume() { super.onResume(); holder?.let { open(it) } }

    private fun release() {
        runCatching {
            // The callback is cleared before stopping so no frame arrives for a released camera;
            // errors are ignored and camera is nulled regardless, so open can try again.
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
        }
        camera = null
    }
}
