/*
 * Rebuilds one slice of the activities_history search table from the source tables. The caller
 * passes a Mode string as the first argument to execute. doInBackground first deletes all rows of
 * that mode's _type code, then runs that mode's INSERT ... SELECT. Both statements are sent as raw
 * SQL through DataProvider's raw content URI. Observers of the ActivityHistoryView URI are
 * notified after the delete and again after the insert. The _type codes are 0 activity, 1
 * questionnaire, 2 merchandising and 3 order.
 */
package lt.cyvania.mobilesalesman.classes.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import lt.cyvania.mobilesalesman.data.models.ActivityHistoryView;
import lt.cyvania.mobilesalesman.data.providers.DataProvider;

public class UpdateSearchIndex extends AsyncTask <String, Void, String> {

    /**
     * Accepted values for the task's first parameter. They are compared with equalsIgnoreCase, so
     * "order" selects ORDER too.
     */
    public static class Mode {
        public final static String ACTIVITY       = "ACTIVITY";
        public final static String QUESTIONNAIRE  = "QUESTIONNAIRE";
        public final static String MERCHANDISING  = "MERCHANDISING";
        public final static String ORDER          = "ORDER";

        private Mode() {}
    }

    public Context context;
    /**
     * One row per non-deleted activity. _record_data joins subject and comment with "::". In
     * SQLite, || with a NULL operand yields NULL, so a missing comment makes the whole field NULL.
     * LEFT JOIN keeps activities whose customer row is absent, with NULL customer columns.
     */
    private String queryActivity =
                    " INSERT INTO activities_history( _id, _type, _record_id, _customer_id, _record_date, _record_type, _record_status, _record_data, _record_metadata, customer_customer_name, customer_street, customer_city, customer_location_lat, customer_location_long, customer_turnover_delta )" +
                    " SELECT " +
                            " a._id AS _id, 0 AS _type, a.activity_id AS _record_id, a.activity_customer_id AS _customer_id, a.activity_start_date AS _record_date, a.activity_type AS _record_type, a.activity_status AS _record_status, a.activity_subject || '::' || a.activity_comment AS _record_data, null AS _record_metadata, c.customer_customer_name, c.customer_street, c.customer_city, c.customer_location_lat, c.customer_location_long, c.customer_turnover_delta " +
                    " FROM activity a" +
                    " LEFT JOIN customer AS c ON a.activity_customer_id = c.customer_id" +
                    " WHERE a.activity_is_deleted != 1;";

    /**
     * GROUP BY qr._id collapses the answer join to one row per report. Each answer's question,
     * answer and comment are concatenated and then joined with spaces into _record_metadata. If
     * any part of an answer is NULL, that answer's piece is NULL and GROUP_CONCAT drops it.
     */
    private String queryQuestionnaire =
                    " INSERT INTO activities_history( _id, _type, _record_id, _customer_id, _record_date, _record_type, _record_status, _record_data, _record_metadata, customer_customer_name, customer_street, customer_city, customer_location_lat, customer_location_long, customer_turnover_delta )" +
                    " SELECT " +
                            " qr._id AS _id, 1 AS _type, qr.questionnaire_report_report_id AS _record_id, qr.questionnaire_report_customer_id AS _customer_id, qr.questionnaire_report_date AS _record_date, NULL AS _record_type, qr.questionnaire_report_send AS _record_status, qr.questionnaire_report_title AS _record_data, GROUP_CONCAT( questionnaire_report_answer_question_title || ' ' || questionnaire_report_answer_answer_title || ' ' || questionnaire_report_answer_answer_comment, ' ') AS _record_metadata, c.customer_customer_name, c.customer_street, c.customer_city, c.customer_location_lat, c.customer_location_long, c.customer_turnover_delta" +
                    " FROM questionnaire_report qr" +
                    " LEFT JOIN questionnaire_report_answer AS meta ON qr._id = meta.questionnaire_report_answer_report_id" +
                    " LEFT JOIN customer AS c ON qr.questionnaire_report_customer_id = c.customer_id" +
                    " GROUP BY qr._id;";

    /**
     * _record_data packs three counts as "total::checked::not_suitable", for example "10::7::1".
     * The metadata concatenates product fields with answer fields for every joined product and
     * answer row, grouped to one row per merchandising record.
     */
    private String queryMerchandising =
                    " INSERT INTO activities_history( _id, _type, _record_id, _customer_id, _record_date, _record_type, _record_status, _record_data, _record_metadata, customer_customer_name, customer_street, customer_city, customer_location_lat, customer_location_long, customer_turnover_delta )" +
                    " SELECT " +
                            " m._id AS _id, 2 AS _type, m.merchandising_id AS _record_id, m.merchandising_customer_id AS _customer_id, m.merchandising_finished AS _record_date, NULL AS _record_type, m.merchandising_send AS _record_status, ( m.merchandising_products_total || '::' || m.merchandising_products_checked || '::' || m.merchandising_products_not_suitable ) AS _record_data, GROUP_CONCAT( prod.product_name || ' ' || prod.product_ex_id || ' ' || prod.product_barcode_1 || ' ' || merchandising_answer_question || ' ' || merchandising_answer_selected_answer || ' ' || merchandising_answer_comment || ' ' || merchandising_answer_qustionnaire_title, ' ') AS _record_metadata, c.customer_customer_name, c.customer_street, c.customer_city, c.customer_location_lat, c.customer_location_long, c.customer_turnover_delta" +
                    " FROM merchandising m" +
                    " LEFT JOIN merchandising_product AS m_prod ON m.merchandising_id = m_prod.merchandising_product_merchandising_product_id" +
                    " LEFT JOIN product AS prod ON m_prod.merchandising_product_product_id = prod.product_id" +
                    " LEFT JOIN merchandising_answer AS m_answ ON m_prod.merchandising_product_merchandising_product_id = m_answ.merchandising_answer_merchandising_product_id" +
                    " LEFT JOIN customer AS c ON m.merchandising_customer_id = c.customer_id" +
                    " GROUP BY m._id;";

    /**
     * Only orders with a non-NULL status are indexed. _record_data is "total without
     * VAT::currency::invoice number", for example "120.5::EUR::INV1". Product name, external id
     * and description of each order line are space-joined into _record_metadata.
     */
    private String queryOrder =
                    " INSERT INTO activities_history( _id, _type, _record_id, _customer_id, _record_date, _record_type, _record_status, _record_data, _record_metadata, customer_customer_name, customer_street, customer_city, customer_location_lat, customer_location_long, customer_turnover_delta )" +
                    " SELECT o._id AS _id, 3 AS _type, o.order_order_id AS _record_id, o.order_customer_id AS _customer_id, o.order_create_date AS _record_date, o.order_type AS _record_type, o.order_status AS _record_status, ( o.order_total_no_vat|| '::' || o.order_currency || '::' || o.order_invoice_no ) AS _record_data, GROUP_CONCAT( order_product_product_name || ' ' || order_product_product_id_external || ' ' || order_product_description, ' ') AS _record_metadata, c.customer_customer_name, c.customer_street, c.customer_city, c.customer_location_lat, c.customer_location_long, c.customer_turnover_delta" +
                    " FROM msm_order o" +
                    " LEFT JOIN msm_order_product AS meta ON o.order_order_id = meta.order_product_order_id" +
                    " LEFT JOIN customer AS c ON o.order_customer_id = c.customer_id" +
                    " WHERE o.order_status IS NOT NULL" +
                    " GROUP BY o._id;";

    public UpdateSearchIndex(Context mContext) {
        this.context = mContext;
    }

    @Override
    protected String doInBackground(String... params) {
        // Old rows for the mode must go first, or the INSERT would add a second copy of records
        // already indexed. With an unrecognised mode, nothing is deleted or inserted, but both
        // notifications still fire.
        delete(params[0]);
        if (params[0].equalsIgnoreCase(Mode.ACTIVITY)) {
            // The SQL is passed in the selection slot of query() on the raw URI. The returned
            // cursor is closed straight away because no rows are read from it.
            context.getContentResolver().query(
                    DataProvider.Companion.getRAW_CONTENT_URI(),
                    null,
                    queryActivity,
                    null,
                    null).close();
        } else if (params[0].equalsIgnoreCase(Mode.QUESTIONNAIRE)) {
            context.getContentResolver().query(
                    DataProvider.Companion.getRAW_CONTENT_URI(),
                    null, queryQuestionnaire,
                    null,
                    null).close();
        } else if (params[0].equalsIgnoreCase(Mode.MERCHANDISING)) {
            context.getContentResolver().query(
                    DataProvider.Companion.getRAW_CONTENT_URI(),
                    null,
                    queryMerchandising,
                    null,
                    null).close();
        } else if (params[0].equalsIgnoreCase(Mode.ORDER)) {
            context.getContentResolver().query(
                    DataProvider.Companion.getRAW_CONTENT_URI(),
                    null,
                    queryOrder,
                    null,
                    null).close();
        }

        // Tells list screens watching the history view to reload now that the new rows are in
        // place.
        context.getContentResolver().notifyChange(
                ActivityHistoryView.Companion.getCONTENT_URI(),
                null);
        // The result is always null and onPostExecute is not overridden, so the caller gets no
        // outcome from this task.
        return null;
    }

    /**
     * Clears only the rows whose _type matches the mode, leaving the other record kinds in the
     * index untouched.
     */
    private void delete (String mode) {
        if (mode.equalsIgnoreCase(Mode.ACTIVITY)) {
            Cursor cursor = context.getContentResolver().query(DataProvider.Companion.getRAW_CONTENT_URI(), null, " DELETE FROM activities_history WHERE _type=0;", null, null);
            // Moves the cursor once and then closes it.
            cursor.moveToFirst();
            cursor.close();
        } else if (mode.equalsIgnoreCase(Mode.QUESTIONNAIRE)) {
            Cursor cursor = context.getContentResolver().query(DataProvider.Companion.getRAW_CONTENT_URI(), null, " DELETE FROM activities_history WHERE _type=1;", null, null);
            cursor.moveToFirst();
            cursor.close();
        } else if (mode.equalsIgnoreCase(Mode.MERCHANDISING)) {
            Cursor cursor = context.getContentResolver().query(DataProvider.Companion.getRAW_CONTENT_URI(), null, " DELETE FROM activities_history WHERE _type=2;", null, null);
            cursor.moveToFirst();
            cursor.close();
        } else if (mode.equalsIgnoreCase(Mode.ORDER)) {
            // Builds the same form of statement as the other branches, with _type=3 for orders.
            String deleteAll = " DELETE FROM activities_history WHERE _type=" + 3 + ";";
            Cursor cursor = context.getContentResolver().query(DataProvider.Companion.getRAW_CONTENT_URI(), null, deleteAll, null, null);
            cursor.moveToFirst();
            cursor.close();
        }

        // Observers are notified here as well, so they refresh once when the rows are removed and
        // again after reinsertion.
        context.getContentResolver().notifyChange(
                ActivityHistoryView.Companion.getCONTENT_URI(),
                null);
    }
}
