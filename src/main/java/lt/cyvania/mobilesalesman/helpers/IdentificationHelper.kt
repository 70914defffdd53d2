/*
 * Builds a device identifier by hashing the Android ID, the telephony device ID and the SIM serial
 * into a UUID. PUID, made from build properties, and Build.SERIAL are read once when the object
 * loads and are returned only if the UUID text is blank.
 */
package lt.cyvania.mobilesalesman.helpers

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import java.util.UUID

object IdentificationHelper {

    /**
     * Each term adds one digit, the length of a build field modulo 10.
     */
    private val PUID = "69" +
            Build.BOARD.length % 10 +
            Build.BRAND.length % 10 +
            Build.CPU_ABI.length % 10 +
            Build.DEVICE.length % 10 +
            Build.DISPLAY.length % 10 +
            Build.HOST.length % 10 +
            Build.ID.length % 10 +
            Build.MANUFACTURER.length % 10 +
            Build.MODEL.length % 10 +
            Build.PRODUCT.length % 10 +
            Build.TAGS.length % 10 +
            Build.TYPE.length % 10 +
            Build.USER.length % 10 //13 digits
    private val PUID_fallback: String? = Build.SERIAL

    fun getDeviceIdentifier(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val androidId: String
        val deviceId: String
        val simSerialNumber: String
        // The "" prefix turns a null result into the text "null", so every part still has a hash.
        androidId = "" + Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
        deviceId = "" + tm.deviceId
        simSerialNumber = "" + tm.simSerialNumber
        // The Android ID hash fills the high 64 bits; for the low 64 bits, the device ID hash is
        // shifted left by 32 and OR-ed with the SIM serial hash.
        val deviceUuid = UUID(
                androidId.hashCode().toLong(),
                deviceId.hashCode().toLong() shl 32 or simSerialNumber.hashCode().toLong())

        val m_szDevIDShort = deviceUuid.toString()
        return if (m_szDevIDShort.trim { it <= ' ' }.isNotEmpty()) {
            deviceUuid.toString()
        } else if (PUID_fallback != null && PUID_fallback.trim { it <= ' ' }.isNotEmpty()) {
            PUID_fallback
        } else {
            PUID
        }
    }

}
