/*
 * Gathers app and device details as "::"-joined strings and checks whether mobile data and GPS are
 * switched on. getAppVersion reads the package info of the given context and falls back to "N/A"
 * for any field it cannot read. Mobile data state is read by reflection on the connectivity
 * service. A null context makes isMobileDataEnabled and isGPSEnabled throw, while getAppVersion
 * catches it.
 */
package lt.cyvania.utils

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import lt.cyvania.mobilesalesman.helpers.TimeHelper

object DeviceInfo {



    fun getAppVersion(context: Context?): String {
        var version_name = "N/A"
        var version_code = "N/A"
        var first_install = "N/A"
        var last_update = "N/A"

        try {
            val pi = context!!.packageManager.getPackageInfo(context.packageName, 0)
            version_name = pi.versionName
            try {
                version_code = pi.versionCode.toString()
                first_install = "N/A"
                try {
                    // Package times are in milliseconds and are divided by 1000 before formatting;
                    // if the first fails, last_update keeps "N/A".
                    first_install = TimeHelper.getDateFromTimestamp(pi.firstInstallTime / 1000)
                    last_update = TimeHelper.getDateFromTimestamp(pi.lastUpdateTime / 1000)
                } catch (e: Exception) {
                    AppLog.e(e)
                }

            } catch (e: Exception) {
                version_code = "N/A"
                first_install = "N/A"
                AppLog.e(e)
            }

        } catch (e: Exception) {
            version_name = "N/A"
            AppLog.e(e)
        }

        // The result always has four fields, e.g. "N/A::N/A::N/A::N/A" for a null context.
        return "$version_name::$version_code::$first_install::$last_update"
    }

    val androidVersion: String
        get() = "Android::" + Build.VERSION.SDK_INT + "::" + Build.VERSION.RELEASE

    val device: String
        get() = Build.MANUFACTURER + "::" + Build.MODEL+ "::" + Build.PRODUCT

    fun isMobileDataEnabled(context: Context?): Boolean {
        val conManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var mobileDataEnabled = false // Assume disabled
        try {
            val cmClass = Class.forName(conManager.javaClass.name)
            // If this hidden method is absent or fails, the error is logged and false is returned.
            val method = cmClass.getDeclaredMethod("getMobileDataEnabled")
            method.isAccessible = true // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = method.invoke(conManager) as Boolean
        } catch (e: Exception) {
            AppLog.e(e)
        }

        return mobileDataEnabled
    }

    fun isGPSEnabled(context: Context?): Boolean {
        val service = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return service.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

}
