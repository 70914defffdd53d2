/*
 * Reads and updates user rows through the content resolver at the MSMUser content URI, limiting
 * most lookups to rows whose owner id equals the value that Auth's getUserInfoField returns.
 * setActiveUser first clears the active flag on every row and then sets it on the one row matching
 * the owner and user id. The two getters then read the first active row for that owner. The
 * selections are built by string concatenation, so the owner and user id values go straight into
 * the SQL.
 */
package lt.cyvania.mobilesalesman.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import lt.cyvania.mobilesalesman.auth.Auth;
import lt.cyvania.mobilesalesman.data.models.MSMUser;

public class UserDB {
    protected static final String TAG = UserDB.class.getSimpleName();

    /**
     * Returns the user id of the first row for the current owner with the active flag 1, or null
     * when no such row exists.
     */
    public static Long getActiveUserId(Context context){
        Long user_id = null;
        Cursor cursor = context.getContentResolver().query(MSMUser.Companion.getCONTENT_URI(),
                new String[]{"*"},
                MSMUser.Columns.Companion.getOWNER_ID()+"="+Auth.Companion.getInstance(context).getUserInfoField()+" AND "+MSMUser.Columns.Companion.getIS_ACTIVE()+"=1",
                null,null);
        // moveToFirst is false on an empty cursor, so user_id stays null.
        if(cursor.moveToFirst()){
            MSMUser newM = MSMUser.Companion.newInstance(cursor);
            user_id = newM.getUserId();
        }
        cursor.close();
        return user_id;
    }
    public static void setActiveUser(Context context,Long aUserId){
        ContentValues out = new ContentValues();
        out.put(MSMUser.Columns.Companion.getIS_ACTIVE(), "0");
        // A null selection clears the flag on every row of every owner. After the next update,
        // only the matching row is active.
        context.getContentResolver().update(MSMUser.Companion.getCONTENT_URI(), out, null, null);
        out = new ContentValues();
        out.put(MSMUser.Columns.Companion.getIS_ACTIVE(), "1");
        context.getContentResolver().update(MSMUser.Companion.getCONTENT_URI(), out,
                MSMUser.Columns.Companion.getOWNER_ID()+"="+Auth.Companion.getInstance(context).getUserInfoField()+" AND "+MSMUser.Columns.Companion.getUSER_ID()+"="+aUserId, null);
    }

    public static void deactivateCurrentActiveUser(Context context){
        ContentValues out = new ContentValues();
        out.put(MSMUser.Columns.Companion.getIS_ACTIVE(), "0");
        // With no selection this clears the active flag on all rows, not just the current owner's,
        // so the getters return null afterwards.
        context.getContentResolver().update(MSMUser.Companion.getCONTENT_URI(), out,
                null,
                null);
    }

    /**
     * Like getActiveUserId, but returns the display name of the first active row for the owner, or
     * null.
     */
    public static String getActiveUserDisplayName(Context context){
        Cursor cursor = context.getContentResolver().query(MSMUser.Companion.getCONTENT_URI(),
                new String[]{"*"},
                MSMUser.Columns.Companion.getOWNER_ID()+"="+Auth.Companion.getInstance(context).getUserInfoField()+" AND "+MSMUser.Columns.Companion.getIS_ACTIVE()+"=1",
                null,null);
        String name = null;
        if(cursor.moveToFirst()){
            MSMUser newM = MSMUser.Companion.newInstance(cursor);
            name = newM.getDisplayName();
        }
        cursor.close();
        return name;
    }

    /**
     * True when the current owner has at least one user row, whether active or not.
     */
    public static boolean hasWorkers(Context context){
        Cursor cursor = context.getContentResolver().query(MSMUser.Companion.getCONTENT_URI(),
                new String[]{"*"},
                MSMUser.Columns.Companion.getOWNER_ID()+"="+Auth.Companion.getInstance(context).getUserInfoField(),
                null,null);
        int count = 0;
        // The count is read only when a first row exists, so an empty result keeps 0 and returns
        // false.
        if(cursor.moveToFirst()){
            count = cursor.getCount();
        }
        cursor.close();
        return count > 0;
    }
}
