package lt.cyvania.utils

import android.util.Log

/**
 * The application's logging facade. Messages go to logcat under one tag; fd also appends its
 * message to the file log through AppActivity.log2file.
 */
object AppLog {
    private val TAG = AppLog::class.java.simpleName

    /**
     * Takes text or any object, such as a throwable or ContentValues, logged as its toString().
     */
    fun d(msg: Any) {
        Log.d(TAG, msg.toString())
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    /**
     * Logs the throwable's class and message, without the stack trace.
     */
    fun e(t: Throwable) {
        e(t, false)
    }

    /**
     * With withStackTrace true the whole stack trace is logged as well.
     */
    fun e(t: Throwable, withStackTrace: Boolean) {
        if (withStackTrace) {
            Log.e(TAG, t.toString(), t)
        } else {
            Log.e(TAG, t.toString())
        }
    }

    /**
     * File debug: logs under the caller's tag and appends "tag: msg" to the file log. Callers
     * trace method entry and exit with it ("method+++" / "method---").
     */
    fun fd(tag: String, msg: String) {
        Log.d(tag, msg)
        AppActivity.log2file("$tag: $msg")
    }
}
