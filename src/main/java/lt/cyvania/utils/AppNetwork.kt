package lt.cyvania.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

/**
 * Connectivity checks and signal strengths. A null context counts as no network.
 */
object AppNetwork {

    private fun activeNetworkInfo(context: Context?): NetworkInfo? {
        if (context == null) return null
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo
    }

    /**
     * True when the active network, of any type, is connected.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        val info = activeNetworkInfo(context)
        return info != null && info.isConnected
    }

    fun isWifi(context: Context?): Boolean {
        val info = activeNetworkInfo(context)
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    fun isMobileNetwork(context: Context?): Boolean {
        val info = activeNetworkInfo(context)
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
    }

    /**
     * The RSSI of the current Wi-Fi connection in dBm, for example -60. Compared with
     * CRMConfig's NetworkStrengthBoundaryWifi.
     */
    fun getWifiStrength(context: Context): Int {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo.rssi
    }

    /**
     * The signal of the registered mobile cell in dBm, for example -90, or null when no cell is
     * registered. Compared with CRMConfig's NetworkStrengthBoundaryMobile. Reading cells needs the
     * location permission; without it the SecurityException reaches the caller.
     */
    fun getMobileNetworkStrength(context: Context): Int? {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val cells = telephonyManager.allCellInfo ?: return null
        for (cell in cells) {
            if (!cell.isRegistered) continue
            when (cell) {
                is CellInfoLte -> return cell.cellSignalStrength.dbm
                is CellInfoWcdma -> return cell.cellSignalStrength.dbm
                is CellInfoGsm -> return cell.cellSignalStrength.dbm
                is CellInfoCdma -> return cell.cellSignalStrength.dbm
            }
        }
        return null
    }
}
