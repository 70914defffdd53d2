/*
 * Queries every user row whose OWNER_ID equals the escaped string form of the signed-in Auth
 * userInfoField, sorted by name and then surname. It extends CursorLoader directly.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.content.CursorLoader
import android.database.Cursor
import android.database.DatabaseUtils

import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.MSMUser

class SelectUserCursorLoader(mContext: Context) : CursorLoader(mContext) {

    @SuppressLint("StaticFieldLeak")
    var mContext: Context = mContext

    override fun loadInBackground(): Cursor? {
        return mContext.contentResolver.query(MSMUser.CONTENT_URI, arrayOf("*"), MSMUser.Columns.OWNER_ID + "=" + DatabaseUtils.sqlEscapeString(Auth.getInstance(mContext).userInfoField.toString()), null, MSMUser.Columns.NAME + " ASC, " + MSMUser.Columns.SURNAME + " ASC")
    }
}
