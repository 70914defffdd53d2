/*
 * Hosts a camera fragment and returns the file it produces, or a cancellation, to the activity
 * that launched it. A caller builds the launch intent with getCameraIntent and
 * createPhotoConfigurationBundle. onCreate copies those extras into fields and then shows the
 * fragment, either directly or through the action bar's camera list when the device has more than
 * one camera. The fragment's arguments are merged with the photo and video bundles. The fragment
 * reads and changes the options through the Contract members and finishes the activity through
 * returnSingleResult. The fields go through the instance-state bundle so they survive recreation.
 * Nested helpers draw a bordered text watermark and compress bitmaps to bytes.
 */
package lt.cyvania.mobilesalesman.components.cameras

import android.app.ActionBar
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.hardware.Camera
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class CameraControlActivity : BaseActivity(), CameraViewFragment.Contract,
    ActionBar.OnNavigationListener {
    /**
     * Created lazily by onNavigationItemSelected and reused on later switches, so each camera
     * keeps a single fragment instance for the life of the activity.
     */
    private var mStdCameraView: CameraViewFragment? = null
    private var mFfcCameraView: CameraViewFragment? = null
    /**
     * The fragment currently shown, whichever camera it uses; the key handlers and
     * onRestoreInstanceState check it for null because it is unset until a fragment has been
     * chosen.
     */
    private var mCurrentCameraView: CameraViewFragment? = null
    private var mPhotoConfiguration: Bundle? = null
    private var mVideoConfiguration: Bundle? = null
    /**
     * The initial value only holds when neither the intent nor saved state carries a camera mode;
     * the fragment reads and changes it through the cameraMode property.
     */
    private var mCameraMode = 1
    /**
     * Evaluated once, when the activity object is constructed; it decides between list navigation
     * and a single fixed fragment, and whether the navigation index is saved and restored.
     */
    private val mHasTwoCameras = Camera.getNumberOfCameras() > 1
    private var mShouldMirrorFFC = false
    private var mIsSingleShot = false
    private var mIsZoomControlsVisible = true
    private var mIsLockedToLandscape = false
    private var mIsFullscreen = false
    private var mIsFaceDetectionEnabled = false
    /**
     * May become null, because getStringExtra and getString return null when the key is absent;
     * the watermark getter turns null into an empty string.
     */
    private var mWatermarkText: String? = ""

    var watermarkText: String = ""

    companion object {
        val TAG: String = CameraControlActivity::class.java.simpleName

        private const val CONTENT_REQUEST = 1337

        /**
         * Each nullable option is written only when it is non-null, so an omitted option leaves
         * its extra absent and readConfigurationFromIntent keeps the field's default.
         */
        fun getCameraIntent(
            context: Context,
            cameraMode: Int?,
            shouldMirrorFFC: Boolean?,
            isSingleShot: Boolean?,
            isZoomControlsVisible: Boolean?,
            isLockedToLandscape: Boolean?,
            isFullscreen: Boolean?,
            isFaceDetectionEnabled: Boolean?,
            watermarkText: String,
            photoFileConfig: Bundle?,
            videoFileConfig: Bundle?
        ): Intent {
            return Intent(context, CameraControlActivity::class.java).apply {
                cameraMode?.let { putExtra(Globals.KEY_EXTRA_CAMERA_MODE, cameraMode) }
                shouldMirrorFFC?.let { putExtra(Globals.KEY_EXTRA_MIRROR_FCC, shouldMirrorFFC) }
                isSingleShot?.let { putExtra(Globals.KEY_EXTRA_SINGLE_SHOT_STATE, isSingleShot) }
                isZoomControlsVisible?.let {
                    putExtra(
                        Globals.KEY_EXTRA_SHOW_ZOOM_CONTROLS,
                        isZoomControlsVisible
                    )
                }
                isLockedToLandscape?.let {
                    putExtra(
                        Globals.KEY_EXTRA_LOCK_TO_LANDSCAPE_STATE,
                        isLockedToLandscape
                    )
                }
                isFullscreen?.let { putExtra(Globals.KEY_EXTRA_FULLSCREEN_MODE, isFullscreen) }
                isFaceDetectionEnabled?.let {
                    putExtra(
                        Globals.KEY_EXTRA_FACE_DETECTION_STATE,
                        isFaceDetectionEnabled
                    )
                }
                // An empty watermark is not sent at all, so the activity reads null and the
                // watermark getter reports an empty string.
                if (!AppString.isEmpty(watermarkText))
                    putExtra(Globals.KEY_EXTRA_WATERMARK_TEXT, watermarkText)
                photoFileConfig?.let { putExtra(Globals.KEY_EXTRA_PHOTO_CONFIG_BUNDLE, it) }
                videoFileConfig?.let { putExtra(Globals.KEY_EXTRA_VIDEO_CONFIG_BUNDLE, it) }
            }
        }

        /**
         * Creates a photo configuration bundle holding only the given non-empty values
         */
        fun createPhotoConfigurationBundle(
            path: String?,
            directory: String,
            filename: String,
            imageFormat: Int?,
            compressionFormat: String?,
            quality: Int?,
            width: Int?,
            height: Int?
        ): Bundle {
            // Keys are only written for supplied values; for example, path null, directory
            // "photos" and quality 90 give a bundle with just the directory and quality entries.
            // aggregateCameraFragmentArguments later copies these entries into the fragment's
            // arguments.
            return Bundle().apply {
                if (!AppString.isEmpty(path)) putString(Globals.KEY_BUNDLE_PHOTO_PATH, path)
                if (!AppString.isEmpty(directory)) putString(Globals.KEY_BUNDLE_PHOTO_DIRECTORY, directory)
                if (!AppString.isEmpty(filename)) putString(Globals.KEY_BUNDLE_PHOTO_FILENAME, filename)
                imageFormat?.let { putInt(Globals.KEY_BUNDLE_PHOTO_IMAGE_FORMAT, imageFormat) }
                if (!AppString.isEmpty(compressionFormat)) putString(
                    Globals.KEY_BUNDLE_PHOTO_COMPRESSION_FORMAT,
                    compressionFormat
                )
                quality?.let { putInt(Globals.KEY_BUNDLE_PHOTO_QUALITY, quality) }
                width?.let { putInt(Globals.KEY_BUNDLE_PHOTO_WIDTH, width) }
                height?.let { putInt(Globals.KEY_BUNDLE_PHOTO_HEIGHT, height) }
            }
        }
    }

    /**
     * Intentionally empty; in the shown code, only returnSingleResult ends the activity with data.
     */
    override fun returnResult() {
    }

    override fun returnMultipleResults() {
    }

    /**
     * An empty filePath makes onUpPressed end the activity as cancelled instead of returning
     * RESULT_OK. The filename extra is optional, and the file type is always included.
     */
    override fun returnSingleResult(filePath: String, filename: String?, fileType: Int) {
        Intent().apply {
            if (!AppString.isEmpty(filePath)) {
                putExtra(Globals.KEY_RETURN_EXTRA_FILE_PATH, filePath)
            } else {
                AppLog.e("There is no file path specified - have nothing useful to return. A critical error occured. Returning with an error code.")
                onUpPressed()
                // This return sits inside the inline apply block, so it leaves returnSingleResult
                // itself and setResult(RESULT_OK) below is never reached.
                return
            }
            if (!AppString.isEmpty(filename)) {
                putExtra(Globals.KEY_RETURN_EXTRA_FILENAME, filename)
            }
            putExtra(Globals.KEY_RETURN_EXTRA_FILE_TYPE, fileType)
            // Here this is the Intent built by apply, not the activity.
            setResult(RESULT_OK, this)
            finish()
        }
    }

    override fun getCompanyContentView(): Int? {
        return R.layout.activity_camera_control
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLog.d("A configuration change occured")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The options are read before super.onCreate so that mIsFullscreen is already known when
        // the window flag is set. Later, onRestoreInstanceState may overwrite these values with
        // saved ones.
        readConfigurationFromIntent()
        if (mIsFullscreen) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        super.onCreate(savedInstanceState)
        title = resources.getString(R.string.ui_camera_title)
        // Every later use dereferences mActionBar with !!, so this call must yield a non-null
        // action bar.
        mActionBar = requestActionBar()
        mActionBar!!.setDisplayHomeAsUpEnabled(true)
        mActionBar!!.setHomeButtonEnabled(true)
        mActionBar!!.setDisplayShowTitleEnabled(true)
        if (mHasTwoCameras) {
            // This adds a drop-down list to the action bar for selecting camera view type
            // if there is more than one camera on the device
            mActionBar!!.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST)
            val list = ArrayAdapter.createFromResource(
                mActionBar!!.themedContext, R.array.nav_camera_type,
                android.R.layout.simple_list_item_1
            )
            // With list navigation, this activity is the listener, so onNavigationItemSelected is
            // where the fragment is created and attached.
            mActionBar!!.setListNavigationCallbacks(list, this)
        } else {
            // No need to offer the selection of two cameras if only one camera is available
            mCurrentCameraView = CameraViewFragment.newInstance(false)
            // The fragment's own arguments from newInstance are combined with the photo and video
            // configuration before the transaction.
            mCurrentCameraView!!.arguments =
                aggregateCameraFragmentArguments(mCurrentCameraView!!.arguments)
            fragmentManager.beginTransaction()
                .replace(R.id.container, mCurrentCameraView!!)
                .commit()
        }
    }

    /**
     * This runs after onCreate, so saved values replace the ones read from the intent. Each getter
     * falls back to the current field, so a missing key keeps the intent value. Selecting the
     * saved navigation index switches back to the camera that was showing.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Restore the selected navigation item of the action bar
        if (mHasTwoCameras && savedInstanceState.containsKey(Globals.KEY_SELECTED_NAVIGATION_ITEM_STATE)) {
            mActionBar!!.setSelectedNavigationItem(savedInstanceState.getInt(Globals.KEY_SELECTED_NAVIGATION_ITEM_STATE))
        }
        mCameraMode = savedInstanceState.getInt(Globals.KEY_CAMERA_MODE, mCameraMode)
        mShouldMirrorFFC = savedInstanceState.getBoolean(Globals.KEY_MIRROR_FCC, mShouldMirrorFFC)
        mIsSingleShot =
            savedInstanceState.getBoolean(Globals.KEY_SINGLE_SHOT_STATE, mIsSingleShot)
        mIsZoomControlsVisible = savedInstanceState.getBoolean(
            Globals.KEY_SHOW_ZOOM_CONTROLS,
            mIsZoomControlsVisible
        )
        mIsLockedToLandscape = savedInstanceState.getBoolean(
            Globals.KEY_LOCK_TO_LANDSCAPE_STATE,
            mIsLockedToLandscape
        )
        mIsFullscreen = savedInstanceState.getBoolean(Globals.KEY_FULLSCREEN_MODE, mIsFullscreen)
        mIsFaceDetectionEnabled = savedInstanceState.getBoolean(
            Globals.KEY_FACE_DETECTION_STATE,
            mIsFaceDetectionEnabled
        )
        mPhotoConfiguration = savedInstanceState.getBundle(Globals.KEY_PHOTO_CONFIG_BUNDLE)
        mVideoConfiguration = savedInstanceState.getBundle(Globals.KEY_VIDEO_CONFIG_BUNDLE)
        mWatermarkText = savedInstanceState.getString(Globals.KEY_WATERMARK_TEXT)
        // The restored landscape lock is pushed to a fragment that already exists. When there is
        // no fragment yet, onNavigationItemSelected applies the lock after its transaction.
        mCurrentCameraView?.lockToLandscape(mIsLockedToLandscape)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Save the selected navigation item of the action bar
        if (mHasTwoCameras) {
            // The index is stored only when list navigation exists, which matches the condition
            // used when restoring it.
            outState.putInt(
                Globals.KEY_SELECTED_NAVIGATION_ITEM_STATE,
                actionBar!!.selectedNavigationIndex
            )
        }
        outState.putInt(Globals.KEY_CAMERA_MODE, mCameraMode)
        outState.putBoolean(Globals.KEY_MIRROR_FCC, mShouldMirrorFFC)
        outState.putBoolean(Globals.KEY_SINGLE_SHOT_STATE, mIsSingleShot)
        outState.putBoolean(Globals.KEY_SHOW_ZOOM_CONTROLS, mIsZoomControlsVisible)
        outState.putBoolean(Globals.KEY_LOCK_TO_LANDSCAPE_STATE, mIsLockedToLandscape)
        outState.putBoolean(Globals.KEY_FULLSCREEN_MODE, mIsFullscreen)
        outState.putBoolean(Globals.KEY_FACE_DETECTION_STATE, mIsFaceDetectionEnabled)
        outState.putBundle(Globals.KEY_PHOTO_CONFIG_BUNDLE, mPhotoConfiguration)
        outState.putBundle(Globals.KEY_VIDEO_CONFIG_BUNDLE, mVideoConfiguration)
        outState.putString(Globals.KEY_WATERMARK_TEXT, mWatermarkText)
    }

    /**
     * Every getter defaults to the field's current value, so a missing extra keeps the
     * initializer. The two bundles and the watermark have no default and become null when absent.
     */
    private fun readConfigurationFromIntent() {
        mCameraMode = intent.getIntExtra(Globals.KEY_EXTRA_CAMERA_MODE, mCameraMode)
        mIsSingleShot =
            intent.getBooleanExtra(Globals.KEY_EXTRA_SINGLE_SHOT_STATE, mIsSingleShot)
        mIsZoomControlsVisible =
            intent.getBooleanExtra(Globals.KEY_EXTRA_SHOW_ZOOM_CONTROLS, mIsZoomControlsVisible)
        mIsLockedToLandscape = intent.getBooleanExtra(
            Globals.KEY_EXTRA_LOCK_TO_LANDSCAPE_STATE,
            mIsLockedToLandscape
        )
        mIsFullscreen = intent.getBooleanExtra(Globals.KEY_EXTRA_FULLSCREEN_MODE, mIsFullscreen)
        mShouldMirrorFFC = intent.getBooleanExtra(Globals.KEY_EXTRA_MIRROR_FCC, mShouldMirrorFFC)
        mIsFaceDetectionEnabled =
            intent.getBooleanExtra(Globals.KEY_EXTRA_FACE_DETECTION_STATE, mIsFaceDetectionEnabled)
        mPhotoConfiguration = intent.getBundleExtra(Globals.KEY_EXTRA_PHOTO_CONFIG_BUNDLE)
        mVideoConfiguration = intent.getBundleExtra(Globals.KEY_EXTRA_VIDEO_CONFIG_BUNDLE)
        mWatermarkText = intent.getStringExtra(Globals.KEY_EXTRA_WATERMARK_TEXT)
    }

    /**
     * putAll overwrites existing keys, so later sources win. If the fragment's arguments, the
     * photo bundle and the video bundle share a key, the video bundle's value is the one kept.
     */
    private fun aggregateCameraFragmentArguments(customArguments: Bundle?): Bundle {
        return Bundle().apply {
            customArguments?.let { putAll(it) }
            mPhotoConfiguration?.let { putAll(it) }
            mVideoConfiguration?.let { putAll(it) }
        }
    }

    /**
     * Handles the switch of standard and selfie cameras. Otherwise handles the actionbar navigation
     * drop down clicks
     *
     * @param position position of clicked item
     */
    override fun onNavigationItemSelected(position: Int, id: Long): Boolean {
        AppLog.d("DEBUG: position = $position")
        // Position 0 selects the fragment created with false. Every other position selects the one
        // created with true, so only two entries are distinguished.
        if (position == 0) {
            if (mStdCameraView == null) {
                mStdCameraView = CameraViewFragment.newInstance(false)
            }
            mCurrentCameraView = mStdCameraView
        } else {
            if (mFfcCameraView == null) {
                mFfcCameraView = CameraViewFragment.newInstance(true)
            }
            mCurrentCameraView = mFfcCameraView
        }
        // Issue the transaction
        mCurrentCameraView!!.arguments = aggregateCameraFragmentArguments(mCurrentCameraView!!.arguments)
        fragmentManager.beginTransaction()
            .replace(R.id.container, mCurrentCameraView!!)
            .commit()
        // Reapply the landscape lock once the content view has processed the transaction
        findViewById<View>(android.R.id.content).post {
            // The post runs the call on a later pass of the main thread, after the commit above
            // has been queued.
            mCurrentCameraView!!.lockToLandscape(
                mIsLockedToLandscape
            )
        }
        // Returning true marks the selection as handled.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The Contract properties and methods below let the fragment read and change the options.
     * Their backing fields are the ones written by onSaveInstanceState, so the fragment's changes
     * survive recreation.
     */
    override var isFaceDetectionEnabled: Boolean
        get() = mIsFaceDetectionEnabled
        set(value) {
            mIsFaceDetectionEnabled = value
        }

    override val watermark: String
        get() = mWatermarkText ?: ""

    override var cameraMode: Int
        get() = mCameraMode
        set(value) {
            mCameraMode = value
        }

    override fun shouldMirrorFFC(): Boolean {
        return mShouldMirrorFFC
    }

    override fun setMirrorFFC(shouldMirror: Boolean) {
        mShouldMirrorFFC = shouldMirror
    }

    override val isLandscapeLocked: Boolean
        get() = mIsLockedToLandscape

    override fun setLandscapeLock(isLocked: Boolean) {
        mIsLockedToLandscape = isLocked
    }

    override var isSingleShotMode: Boolean
        get() = mIsSingleShot
        set(value) {
            mIsSingleShot = value
        }

    override var isZoomControlsVisible: Boolean
        get() = mIsZoomControlsVisible
        set(value) {
            mIsZoomControlsVisible = value
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The home button is treated as a cancel, not as normal up navigation.
            item.itemId == android.R.id.home -> {
                //On up navigation 'cancel' the operation
                onUpPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // The result is set to cancelled and finish is requested before the default back handling
        // runs.
        onUpPressed()
        super.onBackPressed()
        AppLog.e("Camera procedure canceled")
    }

    private fun onUpPressed() {
        AppLog.e("Camera procedure canceled")
        // A cancelled result carries an empty Intent, so the caller gets no file extras.
        setResult(
            RESULT_CANCELED,
            Intent()
        )
        finish()
    }

    /**
     * The camera key drives the press-and-hold sequence: key down starts tracking, a long press
     * focuses and key up takes the picture. Each step is ignored while the fragment reports
     * single-shot processing.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Use the camera button as a shutter button
        if ((keyCode == KeyEvent.KEYCODE_CAMERA)
            && mCurrentCameraView != null && !mCurrentCameraView!!.isSingleShotProcessing
        ) {
            // Tracking is required for onKeyLongPress to be delivered for this key; returning true
            // consumes the press.
            event.startTracking()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_CAMERA)
            && mCurrentCameraView != null && !mCurrentCameraView!!.isSingleShotProcessing
        ) {
            // A long press triggers focusing only, and the picture is still taken on key up.
            mCurrentCameraView!!.autoFocus()
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_CAMERA)
            && mCurrentCameraView != null && !mCurrentCameraView!!.isSingleShotProcessing
        ) {
            // The picture is taken on release, whether or not a long press focused first.
            mCurrentCameraView!!.takePicture()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    // Image Processor
    object ImageWatermarkHelper {
        /* The following are user-configurable *//* Defaults */
        var mColor = Color.WHITE
        var mIsUnderlined = false

        var mAlpha = 255
        var mIsWatermarkAlignedAtTop = false
        var mSize = 32

        // The top padding is added if the watermark is aligned at top
        var mWatermarkPaddingTop = 24
        var mWatermarkPaddingLeft = 24
        var mShouldDrawBorder = true
        /**
         * With the border on, the image gets this many pixels of border on the left and right. The
         * height grows by this value plus mWatermarkedBorderThickness.
         */
        var mBorderThickness = 24 // px added to the sides and to the bottom part

        var mWatermarkedBorderThickness = 64
        var mBorderColor = Color.BLACK

        /**
         * With the defaults and a 1000×800 source, the result is 1048×888, and the image is drawn
         * at (24,24). The watermark baseline is at 888 − (64 − 32) / 2 = 872, inside the 64-pixel
         * bottom strip. Top alignment moves the image down to y = 64, and the watermark keeps the
         * padding offset (24,24). Without a border, the output matches the source size and the
         * text is drawn over the image at baseline height − 16.
         */
        fun drawBorderedWatermark(src: Bitmap, watermark: String): Bitmap {
            var width = src.width
            var height = src.height
            if (mShouldDrawBorder) {
                width += 2 * mBorderThickness // left + right
                // bottom
                height += mWatermarkedBorderThickness + mBorderThickness
            }
            val watermarkOffset = Point(mWatermarkPaddingLeft, mWatermarkPaddingTop)
            if (!mIsWatermarkAlignedAtTop && mShouldDrawBorder) {
                watermarkOffset.x = mWatermarkPaddingLeft
                // The y value is a text baseline, so the glyphs extend upward from it into the
                // bottom strip.
                watermarkOffset.y = height - (mWatermarkedBorderThickness - mSize) / 2
            } else if (!mIsWatermarkAlignedAtTop && !mShouldDrawBorder) {
                watermarkOffset.x = mWatermarkPaddingLeft
                watermarkOffset.y = height - mSize / 2
            }
            // The new bitmap starts fully transparent, so the border colour only appears when
            // drawPaint fills it below.
            val dest = Bitmap.createBitmap(width, height, src.config)
            val canvas = Canvas(dest)
            // Paint in the border colour used for drawing the main bitmap
            val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            backgroundPaint.style = Paint.Style.FILL
            backgroundPaint.color = mBorderColor
            if (mShouldDrawBorder) canvas.drawPaint(backgroundPaint)
            // Draw the main bitmap
            val bitmapOffset = Point(0, 0)
            if (mIsWatermarkAlignedAtTop && mShouldDrawBorder) {
                bitmapOffset.x = mBorderThickness
                bitmapOffset.y = mWatermarkedBorderThickness
            } else if (!mIsWatermarkAlignedAtTop && mShouldDrawBorder) {
                bitmapOffset.x = mBorderThickness
                bitmapOffset.y = mBorderThickness
            }
            // if mShouldDrawBorder is false - do nothing
            canvas.drawBitmap(
                src,
                bitmapOffset.x.toFloat(),
                bitmapOffset.y.toFloat(),
                backgroundPaint
            )
            // Draw the watermark
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = mColor
            // Setting the colour also sets its alpha, so the alpha is applied afterwards to take
            // effect.
            paint.alpha = mAlpha
            paint.textSize = mSize.toFloat()
            paint.isUnderlineText = mIsUnderlined
            canvas.drawText(
                watermark,
                watermarkOffset.x.toFloat(),
                watermarkOffset.y.toFloat(),
                paint
            )
            return dest
        }

    }

    object InternalUtilities {
        @Deprecated("")
        fun convertBitmapToByteArray(image: Bitmap): ByteArray {
            // This copies raw pixels with no width, height or config, so the bytes cannot be
            // turned back into a bitmap without that information.
            val buffer = ByteBuffer.allocate(image.byteCount)
            image.copyPixelsToBuffer(buffer)
            buffer.rewind()
            return buffer.array()
        }

        /**
         * A non-empty compressFormat must exactly match a Bitmap.CompressFormat constant name such
         * as "PNG" or "JPEG", otherwise valueOf throws IllegalArgumentException. A null or empty
         * format falls back to JPEG. A null image writes nothing, so the result is an empty array.
         */
        fun compressBitmapToByteArray(
            image: Bitmap?,
            compressFormat: String?,
            quality: Int
        ): ByteArray {
            // The two timestamped log lines bracket the compression so that its duration can be
            // read from the log.
            AppLog.d("TIME TEST start = " + TimeHelper.getNowDate())
            val outputStream = ByteArrayOutputStream()
            if (!AppString.isEmpty(compressFormat)) {
                image?.compress(Bitmap.CompressFormat.valueOf(compressFormat!!), quality, outputStream)
            } else {
                image?.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            }
            AppLog.d("TIME TEST end = " + TimeHelper.getNowDate())
            return outputStream.toByteArray()
        }
    }
}
