/*
 * Groups integer constants, one per permission request name plus GENERAL. All seven values are
 * distinct, so any two can be told apart by comparison.
 */
package lt.cyvania.mobilesalesman.permissions

class Permission {

    companion object {
        const val PERMISSIONS_REQUEST_READ_PHONE_STATE = 0
        const val PERMISSIONS_REQUEST_CAMERA = 1
        const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2
        const val PERMISSIONS_REQUEST_RECORD_AUDIO = 3
        const val PERMISSIONS_REQUEST_READ_SMS = 4
        const val PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 5
        const val GENERAL = 10
    }
}
