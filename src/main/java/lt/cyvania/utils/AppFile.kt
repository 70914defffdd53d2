package lt.cyvania.utils

import android.os.Environment

import java.io.File

/**
 * Helper class for file operations.
 *
 */
object AppFile {
    /**
     * Method checks is external storage available or not.
     *
     * @return true if external storage is available or false if not
     */
    val isExternalStorageAvailable: Boolean
        get() {
            val state = Environment.getExternalStorageState()

            // Read-only media also counts as available, so true does not imply writable.
            return if (Environment.MEDIA_MOUNTED == state) {
                true
            } else Environment.MEDIA_MOUNTED_READ_ONLY == state
        }

    /**
     * Method is used to delete directory.
     * NOTE: If directory have subdirectories method will delete them
     *
     * @param fileOrDirectory directory to be deleted.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            // Children are removed first because File.delete() fails on a non-empty directory.
            for (child in fileOrDirectory.listFiles() ?: emptyArray<File>()) {
                deleteRecursive(child)
            }
        }

        // The boolean result is ignored, so a failed deletion goes unreported.
        fileOrDirectory.delete()
    }
}
