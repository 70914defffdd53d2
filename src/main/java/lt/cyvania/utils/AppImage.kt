/*
 * Loads a bitmap from a local file into an ImageView, downsampled to about the view's size. It
 * reads the image bounds first, then decodes for real, and falls back to a drawable resource when
 * the decode yields nothing.
 */
package lt.cyvania.utils

import android.graphics.BitmapFactory
import android.widget.ImageView

object AppImage {

    /**
     * Any exception, including the one thrown for a null view, is only logged and leaves the view
     * unchanged.
     */
    fun showLocalImage(imagePath: String?, imgView: ImageView?,
        errorPicture: Int) {
        try {
            if (imgView == null) {
                throw NullPointerException()
            } else {
                val targetW = imgView.width
                val targetH = imgView.height
                val bmOptions = BitmapFactory.Options()
                // Bounds-only pass: decodeFile fills outWidth and outHeight without allocating
                // pixels.
                bmOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imagePath, bmOptions)
                val photoW = bmOptions.outWidth
                val photoH = bmOptions.outHeight
                // Example: a 2000x1000 photo in a 500x400 view gives min(4, 2) = 2. A view not yet
                // laid out (size 0) counts as 1 on that side.
                val scaleFactor = Math.min(if (targetW != 0) photoW / targetW else 1, if (targetH != 0) photoH / targetH else 1)
                bmOptions.inJustDecodeBounds = false
                bmOptions.inSampleSize = scaleFactor
                bmOptions.inPurgeable = true
                val bitmap = BitmapFactory.decodeFile(imagePath, bmOptions)
                if (bitmap != null) {
                    imgView.setImageBitmap(bitmap)
                } else {
                    imgView.setImageResource(errorPicture)
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }
}
