/*
 * Moves a file into destinationFileLocation under its own name, on the AsyncTask background
 * thread. For a photo, moveAndResizePic decodes it at a power-of-two sample size chosen from the
 * photoResolution setting and re-encodes it as JPEG at the photoQuality setting. For a URI,
 * moveFile copies the raw bytes through file channels.
 */
package lt.cyvania.mobilesalesman.classes.asynctasks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel

import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppLog

/**
 * Callers set the public fields before execute. With currentFileUri null, currentFileLocation is
 * resized as a photo; otherwise the file the URI points to is copied. In both cases the source is
 * then deleted once the destination has been written.
 */
class MoveFileTask(var context: Context) : AsyncTask<Void, Void, Void>() {
    var currentFileLocation: String? = null
    var currentFileUri: Uri? = null
    var destinationFileLocation: String? = null

    override fun doInBackground(vararg params: Void): Void? {

        if (currentFileUri == null)
            moveAndResizePic()
        else
            moveFile()

        return null
    }

    fun moveAndResizePic() {
        val sFileLocation = File(currentFileLocation!!)
        val destinationFile = File(destinationFileLocation, sFileLocation.name)
        AppLog.d("$sFileLocation\n$destinationFile")

        if (sFileLocation.exists()) {

            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight without
            // allocating pixels, so the size is known before a sample is chosen.
            BitmapFactory.decodeFile(sFileLocation.path, options)
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight

            val resolution = Settings.getInstance(context).photoResolution
            AppLog.d("resolution: $resolution")
            val maxWidth: Int
            val maxHeight: Int
            val maxSize: Int

            // Get max width and max height of image
            if (resolution.contains("NORMAL")) {
                maxWidth = 1024
                maxHeight = 764
                maxSize = 1024
            } else if (resolution.contains("SMALL")) {
                maxWidth = 640
                maxHeight = 480
                maxSize = 640
            } else {
                maxWidth = originalWidth
                maxHeight = originalHeight
                maxSize = Math.max(maxWidth, maxHeight)
            }

            AppLog.d("resolution: $maxWidth" + "x" + maxHeight)

            var sampleSize = 1
            var width = originalWidth
            var height = originalHeight
            // Halves both sides while both exceed maxSize. For example, 4000x3000 with NORMAL
            // becomes 2000x1500 (sample 2), then 1000x750 (sample 4), and stops because 750 is not
            // above 1024. A 3000x800 image keeps sample 1.
            while (height > maxSize && width > maxSize) {
                width /= 2
                height /= 2
                sampleSize *= 2
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            options.inPurgeable = true
            val bitmap = BitmapFactory.decodeFile(sFileLocation.path, options)
            try {
                val out = FileOutputStream(destinationFile)
                val written = out.use {
                    val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, Settings.getInstance(context).photoQuality, out)
                    out.flush()
                    ok
                }
                // The source is deleted only when compress reports success.
                if (written) sFileLocation.delete()
            } catch (e: Exception) {
                AppLog.e(e)
            }
        }
    }

    fun moveFile() {
        var source: FileChannel? = null
        var destination: FileChannel? = null
        // The URI path must contain /external_files. The segment after its first occurrence is
        // appended to the external storage root to form the source path.
        val fromFileLocation = Environment.getExternalStorageDirectory().path + currentFileUri!!.path!!.split("/external_files")[1]
        val sFileLocation = File(fromFileLocation)
        val destinationFile = File(destinationFileLocation, sFileLocation!!.name)
        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        var copied = false
        try {
            inputStream = FileInputStream(sFileLocation)
            outputStream = FileOutputStream(destinationFile)

            source = inputStream!!.getChannel()
            destination = outputStream!!.getChannel()
            // transferTo is called once, and copied is true only when it moved the whole file. A
            // short transfer or any Throwable leaves the source in place.
            copied = source!!.transferTo(0, source.size(), destination) == source.size()
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            // Each close has its own try, so one failure does not skip the rest. Closing a stream
            // also closes its channel, hence the isOpen checks.
            try {
                inputStream?.close()
            } catch (t: Throwable) {
                // do nothing
            }

            try {
                outputStream?.close()
            } catch (t: Throwable) {
                // do nothing
            }

            try {
                if (source != null && source.isOpen()) {
                    source!!.close()
                }
            } catch (t: Throwable) {
                // do nothing
            }


            try {
                if (destination != null && destination.isOpen()) {
                    destination!!.close()
                }
            } catch (t: Throwable) {
                // do nothing
            }

        }
        if (copied) sFileLocation.delete()
    }
}
