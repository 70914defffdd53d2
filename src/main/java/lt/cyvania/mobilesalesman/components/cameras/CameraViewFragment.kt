package lt.cyvania.mobilesalesman.components.cameras

import android.app.Fragment
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Camera preview on a SurfaceView (layout fragment_camera_view, view camera) with take-picture
 * and focus actions in the options menu (camera_menu). A picture is turned upright, mirrored for
 * the front camera when the host asks, scaled to the configured size, given the host's watermark
 * and saved; the host then gets its path through Contract.returnSingleResult.
 *
 * The file comes from the arguments: KEY_BUNDLE_PHOTO_PATH, or KEY_BUNDLE_PHOTO_DIRECTORY (default
 * Globals.TEMP_FILE_PATH) with KEY_BUNDLE_PHOTO_FILENAME (default a timestamp .jpg), plus the
 * optional KEY_BUNDLE_PHOTO_COMPRESSION_FORMAT, _QUALITY (default 90), _WIDTH and _HEIGHT.
 */
class CameraViewFragment : Fragment(), SurfaceHolder.Callback {

    /**
     * What the hosting activity provides.
     */
    interface Contract {
        fun returnResult()
        fun returnMultipleResults()
        fun returnSingleResult(filePath: String, filename: String?, fileType: Int)
        var isFaceDetectionEnabled: Boolean
        val watermark: String
        var cameraMode: Int
        fun shouldMirrorFFC(): Boolean
        fun setMirrorFFC(shouldMirror: Boolean)
        val isLandscapeLocked: Boolean
        fun setLandscapeLock(isLocked: Boolean)
        var isSingleShotMode: Boolean
        var isZoomControlsVisible: Boolean
    }

    private var camera: Camera? = null
    private var cameraId = 0
    private var pictureRotation = 0
    private var surfaceHolder: SurfaceHolder? = null

    /**
     * True from a picture request on. It falls back to false only when taking or saving fails;
     * after a saved picture the host closes with the result.
     */
    var isSingleShotProcessing = false
        private set

    private val contract: Contract
        get() = activity as Contract

    private val useFFC: Boolean
        get() = arguments?.getBoolean(Globals.KEY_USE_FFC, false) ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_camera_view, container, false)
        val surfaceView = view.findViewById<SurfaceView>(R.id.camera)
        surfaceView.holder.addCallback(this)
        return view
    }

    override fun onResume() {
        super.onResume()
        if (contract.isLandscapeLocked) lockToLandscape(true)
        openCamera()
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.camera_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_camera_take_picture -> {
                takePicture()
                true
            }
            R.id.menu_camera_focus_image -> {
                autoFocus()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Holds the screen in landscape, or lets it follow the sensor again.
     */
    fun lockToLandscape(isLocked: Boolean) {
        activity?.requestedOrientation = if (isLocked) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Focuses once; cameras that cannot focus are left as they are.
     */
    fun autoFocus() {
        try {
            camera?.autoFocus { _, _ -> }
        } catch (e: RuntimeException) {
            AppLog.e(e)
        }
    }

    /**
     * Takes a picture unless one is already being taken or there is no camera.
     */
    fun takePicture() {
        val cam = camera ?: return
        if (isSingleShotProcessing) return
        isSingleShotProcessing = true
        // Read from the host here, on the UI thread, for the saving thread.
        val mirror = useFFC && contract.shouldMirrorFFC()
        val watermark = contract.watermark
        try {
            cam.takePicture(null, null, Camera.PictureCallback { data, _ ->
                Thread { savePicture(data, mirror, watermark) }.start()
            })
        } catch (e: RuntimeException) {
            AppLog.e(e)
            isSingleShotProcessing = false
        }
    }

    private fun savePicture(data: ByteArray, mirror: Boolean, watermark: String) {
        val args = arguments ?: Bundle()
        var file: File? = null
        try {
            val path = args.getString(Globals.KEY_BUNDLE_PHOTO_PATH)
            file = if (!AppString.isEmpty(path)) File(path) else File(
                    args.getString(Globals.KEY_BUNDLE_PHOTO_DIRECTORY) ?: Globals.TEMP_FILE_PATH.path,
                    args.getString(Globals.KEY_BUNDLE_PHOTO_FILENAME)
                            ?: TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_DATETIME) + ".jpg")
            file.parentFile?.mkdirs()

            var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            val matrix = Matrix()
            matrix.postRotate(pictureRotation.toFloat())
            if (mirror) matrix.postScale(-1f, 1f)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val width = args.getInt(Globals.KEY_BUNDLE_PHOTO_WIDTH, 0)
            val height = args.getInt(Globals.KEY_BUNDLE_PHOTO_HEIGHT, 0)
            if (width > 0 && height > 0) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            if (!AppString.isEmpty(watermark)) {
                bitmap = CameraControlActivity.ImageWatermarkHelper.drawBorderedWatermark(bitmap, watermark)
            }
            val bytes = CameraControlActivity.InternalUtilities.compressBitmapToByteArray(bitmap,
                    args.getString(Globals.KEY_BUNDLE_PHOTO_COMPRESSION_FORMAT),
                    args.getInt(Globals.KEY_BUNDLE_PHOTO_QUALITY, 90))
            FileOutputStream(file).use { it.write(bytes) }
        } catch (e: Exception) {
            AppLog.e(e, true)
            file = null
        }
        val savedFile = file
        val host = activity ?: return
        host.runOnUiThread {
            if (savedFile != null) {
                (host as Contract).returnSingleResult(savedFile.path, savedFile.name, Globals.CAMERA_FILE_TYPE_PHOTO)
            } else {
                isSingleShotProcessing = false
                restartPreview()
            }
        }
    }

    private fun openCamera() {
        if (camera != null) return
        val wanted = if (useFFC) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        cameraId = 0
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == wanted) {
                cameraId = i
                break
            }
        }
        try {
            camera = Camera.open(cameraId)
        } catch (e: RuntimeException) {
            AppLog.e(e)
            Toast.makeText(activity, R.string.ui_toast_camera_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        setCameraOrientation()
        val parameters = camera!!.parameters
        if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            camera!!.parameters = parameters
        }
        if (surfaceHolder != null) startPreview()
    }

    /**
     * Turns the preview with the display and works out how far a picture must be turned to stand
     * upright. The front camera's preview is mirrored, which the display orientation allows for.
     */
    private fun setCameraOrientation() {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        pictureRotation = if (front) (info.orientation + degrees) % 360 else (info.orientation - degrees + 360) % 360
        camera?.setDisplayOrientation(if (front) (360 - pictureRotation) % 360 else pictureRotation)
    }

    private fun startPreview() {
        try {
            camera?.setPreviewDisplay(surfaceHolder)
            camera?.startPreview()
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    private fun restartPreview() {
        try {
            camera?.startPreview()
        } catch (e: RuntimeException) {
            AppLog.e(e)
        }
    }

    private fun releaseCamera() {
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceHolder = holder
        if (camera == null) return
        try {
            camera?.stopPreview()
        } catch (e: RuntimeException) {
            AppLog.e(e)
        }
        setCameraOrientation()
        startPreview()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        try {
            camera?.stopPreview()
        } catch (e: RuntimeException) {
            AppLog.e(e)
        }
    }

    companion object {
        /**
         * A fragment for the front camera when useFFC is true, otherwise for the back camera.
         */
        fun newInstance(useFFC: Boolean): CameraViewFragment {
            val fragment = CameraViewFragment()
            fragment.arguments = Bundle().apply { putBoolean(Globals.KEY_USE_FFC, useFFC) }
            return fragment
        }
    }
}
