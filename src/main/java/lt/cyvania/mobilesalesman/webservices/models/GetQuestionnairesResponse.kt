/*
 * Flattens a nested questionnaire reply (questionnaires holding questions holding answers) into
 * three lists and writes them to the content provider in one batch. newInstance builds the model
 * first. While flattening, it copies each parent's id onto its children so the links survive.
 * applyBatch then saves the lists. On a full load it first drops and recreates the three tables.
 * It applies a single batch and notifies each table's URI. Batch failures are logged and rethrown
 * as RuntimeException.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import java.util.ArrayList

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestionAnswer
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents the get questionnaires response from the api
 */
class GetQuestionnairesResponse {
    /**
     * When true, applyBatch keeps the existing tables and only adds rows. newInstance sets it from
     * its caller.
     */
    var isPartial: Boolean = false

    private val questionnaires = ArrayList<MSMQuestionnaire>()

    var questions: ArrayList<MSMQuestionnaireQuestion> = ArrayList<MSMQuestionnaireQuestion>()

    var answers: ArrayList<MSMQuestionnaireQuestionAnswer> = ArrayList<MSMQuestionnaireQuestionAnswer>()

    /**
     * Returns DbModel.DATA_SAVED once the batch is applied. Items whose validate returns false are
     * skipped without notice.
     */
    fun applyBatch(context: Context): Int {
        val timeStart: Long = System.currentTimeMillis()
        val batch = ArrayList<ContentProviderOperation>()

        // The drop and create run straight on the database, outside the batch. Stored rows are
        // therefore gone even if the batch below later fails.
        if (!isPartial) {
            val db = DataProvider.getDataBaseAccess(context)

            // DROP tables if full refresh
            db.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaire.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireQuestion.TABLE_NAME)
            db.execSQL("DROP TABLE IF EXISTS " + MSMQuestionnaireQuestionAnswer.TABLE_NAME);

            // Create the tables
            MSMQuestionnaire.getCreatedScript(db)
            MSMQuestionnaire.getIndexScript()

            MSMQuestionnaireQuestion.getCreatedScript(db)
            MSMQuestionnaireQuestion.getIndexScript(db)

            MSMQuestionnaireQuestionAnswer.getCreatedScript(db)
            MSMQuestionnaireQuestionAnswer.getIndexScript(db)
        }

        // Questionnaires are queued first, then questions, then answers, so parent rows precede
        // their children in the batch. The !! on getBatch throws NullPointerException on a null
        // list, which the catch clauses below do not handle.
        try {
            this.questionnaires
                    .filter { it.validate(context) }
                    .forEach { batch.addAll(it.getBatch(context)!!) }

            this.questions
                    .filter { it.validate(context) }
                    .forEach { batch.addAll(it.getBatch(context)!!) }

            this.answers
                    .filter { it.validate(context) }
                    .forEach { batch.addAll(it.getBatch(context)!!) }

            // Example: 2 questionnaires with 3 questions each and 4 answers per question queue
            // operations from 2 + 6 + 24 = 32 items. Each item may add several operations.
            context.contentResolver.applyBatch(DbModel.AUTHORITY, batch)
            context.contentResolver.notifyChange(MSMQuestionnaire.CONTENT_URI, null)
            context.contentResolver.notifyChange(MSMQuestionnaireQuestion.CONTENT_URI, null)
            context.contentResolver.notifyChange(MSMQuestionnaireQuestionAnswer.CONTENT_URI, null)
        } catch (e: RemoteException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        // The time includes the drop and create steps, since timeStart is taken before them.
        WSStat.log("get_questionnaires2", "Data save took (ms): " + (System.currentTimeMillis() - timeStart))

        return DbModel.DATA_SAVED
    }

    companion object {

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetQuestionnairesResponse {
            val model = GetQuestionnairesResponse()
            model.isPartial = isPartial

            val overallTimeStart = System.currentTimeMillis()

            val jArrayResults = AppJson.getJsonArray(json, "questionnaire")
            // An empty or zero-length array gives the range 0..-1, so the loop body never runs.
            for (i in 0..jArrayResults.length() - 1) {
                val questionnaire = MSMQuestionnaire.newInstance(jArrayResults.getJSONObject(i))
                model.questionnaires.add(questionnaire)

                // Questions
                val questionsJsonArray = AppJson.getJsonArray(jArrayResults.getJSONObject(i), "questions")
                for (i2 in 0..questionsJsonArray.length() - 1) {
                    val question = MSMQuestionnaireQuestion.newInstance(questionsJsonArray.getJSONObject(i2))
                    // Links the question to its questionnaire. The id is copied from the model
                    // parsed just above.
                    question.questionaireId = questionnaire.questionnaireId
                    model.questions.add(question)

                    // answers
                    val answersJsonArray = AppJson.getJsonArray(questionsJsonArray.getJSONObject(i2), "answers")
                    for (i3 in 0..answersJsonArray.length() - 1) {
                        val answer = MSMQuestionnaireQuestionAnswer.newInstance(answersJsonArray.getJSONObject(i3))
                        // Links the answer to the question parsed in the enclosing loop.
                        answer.questionId = question.questionId
                        model.answers.add(answer)
                    }

                }
            }

            WSStat.log("get_questionnaires2", "Data parse took (ms): " + (System.currentTimeMillis() - overallTimeStart))

            return model
        }
    }
}
