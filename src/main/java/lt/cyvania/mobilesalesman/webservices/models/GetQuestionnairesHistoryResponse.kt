/*
 * Parses a paged questionnaire history reply into report objects, each carrying its answers, and
 * writes them to the local database. newInstance reads the page number, the has-next flag and the
 * "questionnaire" array. applyBatch clears stored reports and answers only on page 0 of a full
 * sync, then inserts the reports one at a time. Each insert yields the new report id, which is set
 * on that report's answers before they are written in their own batch, so a report's answers are
 * stored only after the report itself.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.net.Uri
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetQuestionnairesHistoryResponse()
{
    var isPartial: Boolean = false

    var hasNext: Boolean = false

    /**
     * Zero-based page index from the reply. It defaults to 0, so a reply with no page value is
     * treated as the first page.
     */
    var page: Int = 0

    var questionaires = ArrayList<MSMQuestionnaireReport>()

    fun applyBatch(context: Context): Int
    {
        val t1 = System.currentTimeMillis()
        try
        {
            // First page of a full sync clears previously stored reports
            if (page == 0 && !isPartial)
            {
                val operations = ArrayList<ContentProviderOperation>()

                operations.add(ContentProviderOperation.newDelete(MSMQuestionnaireReportAnswer.CONTENT_URI).build())
                operations.add(ContentProviderOperation.newDelete(MSMQuestionnaireReport.CONTENT_URI).build())

                context.contentResolver.applyBatch(DbModel.AUTHORITY, operations)
            }
        }
        catch (e: RemoteException)
        {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }
        catch (e: OperationApplicationException)
        {
            AppLog.e(e)
            throw  RuntimeException("Problem applying batch operation", e)
        }

        for (data in questionaires)
        {
            // Each report is inserted on its own, not batched, because its generated id is needed
            // before its answers can be linked to it.
            val uri: Uri = context.contentResolver.insert(MSMQuestionnaireReport.CONTENT_URI, data.getContentVals())!!
            // The new row id is taken from the last segment of the returned URI; a URI ending in
            // 42 gives report id 42.
            val reportId = Integer.valueOf(uri.lastPathSegment)

            val operations = ArrayList<ContentProviderOperation>()

            for (answer in data.answers)
            {
                answer.setReportID(reportId)
                // The report id is set before validation, so validate sees it; answers that fail
                // validation are dropped.
                if (answer.validate(context))
                    operations.addAll(answer.getBatch(context)!!)
            }

            try
            {
                // Runs once per report, even with an empty list. A failure stops the loop, and
                // earlier reports and answers stay stored.
                context.contentResolver.applyBatch(DbModel.AUTHORITY, operations)
            }
            catch (e: RemoteException)
            {
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            }
            catch (e: OperationApplicationException)
            {
                AppLog.e(e)
                throw  RuntimeException("Problem applying batch operation", e)
            }
        }

        WSStat.log("get_questionnaires_history2", "Data save took (ms): ${System.currentTimeMillis() - t1}")

        return DbModel.DATA_SAVED
    }

    companion object
    {
        @Throws(JSONException::class)
        fun newInstance(data: JSONObject, isPartial: Boolean): GetQuestionnairesHistoryResponse
        {
            val newObject = GetQuestionnairesHistoryResponse()

            newObject.isPartial = isPartial

            val t1 = System.currentTimeMillis()

            newObject.page = 0
            try
            {
                // Any failure reading the page, including a missing key, is ignored and leaves
                // page at 0.
                newObject.page = AppJson.getInt(data, Api.jPAGE)
            } catch (e: Exception)
            {
            }

            newObject.hasNext = false
            try
            {
                // The flag is read as an integer value. Like page, it stays false when the key is
                // missing or unreadable.
                newObject.hasNext = AppJson.getBooleanFromInt(data, Api.jHAS_NEXT)
            } catch (e: Exception)
            {
            }

            val reports = AppJson.getJsonArray(data, "questionnaire")
            val count = reports.length()
            for (index in 0..count - 1)
            {
                val report = MSMQuestionnaireReport.newInstance(reports.getJSONObject(index))
                // The answers come from the same report object, under
                // MSMQuestionnaireReport.jAnswers.
                val answers = AppJson.getJsonArray(reports.getJSONObject(index), MSMQuestionnaireReport.jAnswers)
                for (i in 0 until answers.length())
                    report.answers.add(MSMQuestionnaireReportAnswer.newInstance(answers.getJSONObject(i)))

                newObject.questionaires.add(report)
            }

            WSStat.log("get_questionnaires_history2", "Data parse took (ms): ${System.currentTimeMillis() - t1}")

            return newObject
        }
    }
}
