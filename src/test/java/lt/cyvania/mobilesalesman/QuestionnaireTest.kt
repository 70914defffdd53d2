/*
 * Drives the questionnaire, contract, competitor-price and camera screens through Robolectric the
 * way a user would, then checks what the app's database, the temp documents folder and the fake
 * sync server end up holding. FormTest holds the shared steps. Each tap, choice or photo helper
 * lets the main looper run before and after it acts, so posted UI work is done before the next
 * step. Robolectric starts no activity by itself, so the helpers take the intent a screen started
 * and build that screen from it. started drains the host's queue of started intents, so each call
 * uses up what it reads. Two shadows give the camera a JPEG and give the WebView page loads and
 * PDF printing. QuestionnaireTest reaches each question by its row index, so its tests depend on
 * the order of the synced questionnaire's questions.
 */
package lt.cyvania.mobilesalesman

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.View
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.activities.QuestionnaireActivity
import lt.cyvania.mobilesalesman.activities.VolfasQuestionActivity
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.mobilesalesman.components.cameras.CameraControlActivity
import lt.cyvania.mobilesalesman.components.cameras.CameraViewFragment
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerMenuItemConfig.NavDrawerMenuItemIDs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Steps shared by the questionnaire and merchandising tests, done the way the user does them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FormTest.DeviceCamera::class, FormTest.DeviceWebView::class])
abstract class FormTest : AppTest() {
    /** Spinners report a selection from their layout, with the selected row's view, as on a device. */
    @Before
    fun realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true") }

    /**
     * Both the system property and the camera's picture supplier are process-wide, so they are
     * reset here or a test that changed them would leak into the next one.
     */
    @After
    fun restoreDevice() {
        // Clearing the property lets tests that don't extend FormTest keep Robolectric's default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection")
        // Puts back the grey JPEG after a test that swapped the supplier, such as the one that
        // hands the camera an empty array.
        DeviceCamera.picture = DeviceCamera.grey
    }

    /**
     * Runs every main-looper task due within the next 300 ms of the paused fake clock; delayed
     * work scheduled further out stays queued.
     */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Runs raw SQL on the app's database and returns one string per row, with the columns joined
     * by "|" and nulls written as empty text, so an empty list means no row matched; use closes
     * the cursor.
     */
    fun query(sql: String, vararg args: String) = DataProvider.getDataBaseAccess(context).rawQuery(sql, args)
        .use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList() }

    /**
     * Turns the fake server's JSON array for the table into a list of its objects, in array order.
     */
    fun stored(table: String) = server.stored(table).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun click(list: ListView, position: Int) {
        // performItemClick needs a row view; the adapter builds a fresh one for the position, with
        // no recycled view, and the adapter's id is passed on as the list would pass it.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        settle()
    }

    /**
     * Taps the first row whose item's toString equals the text; first throws when no row matches,
     * which fails the test.
     */
    fun click(list: ListView, text: String) = click(list, (0 until list.count).first { list.adapter.getItem(it).toString() == text })

    /**
     * The selection is made by position, found by comparing each item's toString with the text, so
     * two items with the same text resolve to the first.
     */
    fun choose(spinner: Spinner, text: String) {
        // Settling first lets a posted fill of the spinner's adapter finish; settling after lets
        // the layout report the selection, since real spinner selection is on.
        settle()
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == text })
        settle()
    }

    /** Opens Customers from the drawer and taps the customer's row. */
    fun openCustomer(main: MainActivity, customerId: String) {
        // The first tap goes to the drawer row whose NavDrawerItemInterface id is the customers
        // item; rows of any other type give null through as? and never match.
        val drawer = main.findViewById<ListView>(R.id.drawer_menu)
        click(drawer, (0 until drawer.count).first { (drawer.getItemAtPosition(it) as? NavDrawerItemInterface)?.id == NavDrawerMenuItemIDs.NAV_ITEM_CUSTOMERS })
        val list = main.findViewById<ListView>(R.id.list_customers)
        // The customers list is only tapped once it has rows.
        waitFor("the customers") { list.count > 0 }
        // Each customer row's item is a Cursor moved to that row; its customer_id column is
        // compared as a string with the given id.
        click(list, (0 until list.count).first { (list.getItemAtPosition(it) as android.database.Cursor).getString(
            (list.getItemAtPosition(it) as android.database.Cursor).getColumnIndex("customer_id")) == customerId })
    }

    /** The intent of the last screen of [type] that [host] started; the sync's "download documents?" screen comes in between. */
    fun started(host: Activity, type: Class<*>) = generateSequence { shadowOf(host).nextStartedActivity }.lastOrNull { it.component?.className == type.name }

    /** From the customer's card: New questionnaire, then the questionnaire's row; returns the screen it opens. */
    fun startQuestionnaire(main: MainActivity, title: String): Activity {
        // The menu item opens a dialog listing questionnaires, which is then the latest dialog,
        // and its list is tapped by the questionnaire's title.
        shadowOf(main).clickMenuItem(R.id.menu_new_questionnaire)
        click(ShadowDialog.getLatestDialog().findViewById(R.id.list_questionnaire), title)
        // setup takes the built QuestionnaireActivity through create, start and resume with the
        // intent that the main screen started.
        return Robolectric.buildActivity(QuestionnaireActivity::class.java, started(main, QuestionnaireActivity::class.java)).setup().get()
    }

    /** Taps [slot], takes a picture with the app's camera screen and hands its result back; returns the camera's result. */
    fun takePhoto(host: Activity, slot: View): android.content.Intent {
        // Registers a back-facing camera with id 0 so the camera screen can open one; its
        // orientation of 90 is what the picture test later sees as the width and height swapped.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        slot.performClick()
        // The host's request holds the intent and its request code; the same intent both builds
        // the camera screen and, further down, routes the result back.
        val request = shadowOf(host).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraControlActivity::class.java, request.intent).setup().get()
        shadowOf(camera).clickMenuItem(R.id.menu_camera_take_picture)
        // The camera screen finishes itself once the picture is handled, so the test waits for
        // that before it reads the result.
        waitFor("the picture") { camera.isFinishing }
        val result = shadowOf(camera).resultIntent
        // receiveResult finds the request by its intent and calls the host's onActivityResult with
        // the camera's result code and intent.
        shadowOf(host).receiveResult(request.intent, shadowOf(camera).resultCode, result)
        return result
    }

    /** Ticks "at the customer" in the save dialog and presses Save. */
    fun saveReport(host: Activity) {
        settle()
        // The save dialog is a framework DialogFragment found by its tag; the cast throws when the
        // save did not show it, as happens when a required answer is missing.
        val dialog = host.fragmentManager.findFragmentByTag("save_send_report_dialog") as android.app.DialogFragment
        dialog.dialog.findViewById<RadioButton>(R.id.radio_fill_place_customer).performClick()
        dialog.dialog.findViewById<View>(R.id.button_save).performClick()
        settle()
    }

    /**
     * The device's camera: Robolectric's, which hands the picture callback no data, so it hands
     * over the smallest plain stand-in of the device's picture, a grey 64x48 JPEG.
     */
    @Implements(Camera::class)
    class DeviceCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // Only the JPEG callback is called, at once and on the calling thread, with bytes from
            // the current supplier; the camera argument is null, and the shutter and raw callbacks
            // are never called.
            jpeg?.onPictureTaken(picture(), null)
        }

        companion object {
            /**
             * grey is a function, so each call makes new bytes: a 64x48 ARGB bitmap filled grey
             * and compressed to JPEG at quality 90.
             */
            val grey = { ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray() }
            /**
             * A var so a test can swap in a different supplier, e.g. { ByteArray(0) } for a
             * picture with no data; restoreDevice sets it back.
             */
            var picture = grey
        }
    }

    /**
     * The device's WebView: Robolectric's, which neither finishes loading a page nor prints one, so
     * it finishes each load and prints the page's text to a plain one-page PDF.
     */
    @Implements(WebView::class)
    class DeviceWebView : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            // The page-load client callbacks run first, then super records the data in
            // lastLoadDataWithBaseURL, which onWrite reads.
            performSuccessfulPageLoadClientCallbacks()
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        }

        @Implementation
        fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
            // Reports one document named after the print job, with its content marked as changed,
            // so the print flow goes on to onWrite.
            override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) =
                callback.onLayoutFinished(PrintDocumentInfo.Builder(name).build(), true)

            // The requested page ranges are ignored; the whole text goes on one page and the same
            // ranges are reported back as written.
            override fun onWrite(pages: Array<PageRange>, out: ParcelFileDescriptor, cancel: CancellationSignal, callback: WriteResultCallback) {
                // Removes style and title blocks (the \1 makes the closing tag match the opening
                // one), turns every other tag into a line break and keeps the non-empty trimmed
                // lines, e.g. "<title>T</title><p>A</p><p>B (x)</p>" gives ["A", "B (x)"].
                val text = lastLoadDataWithBaseURL.data.replace(Regex("<(style|title)>.*?</\\1>", RegexOption.DOT_MATCHES_ALL), "")
                    .replace(Regex("<[^>]*>"), "\n").lines().map { it.trim() }.filter { it.isNotEmpty() }
                // A PDF text block: font F1 at size 10, starting at (40, 800) with 12-point
                // leading; each line becomes a string followed by the ' operator, which moves to
                // the next line and shows it. Parentheses and backslashes get a backslash, so "B
                // (x)" becomes "(B \(x\)) '".
                val page = "BT /F1 10 Tf 40 800 Td 12 TL " + text.joinToString(" ") { "(" + it.replace(Regex("[()\\\\]"), "\\\\$0") + ") '" } + " ET"
                // The list index plus one is each object's number (catalog 1, page tree 2, one
                // 595x842 page 3, content 4, Helvetica font 5), so the "n 0 R" references only
                // hold while this order stays.
                val objects = listOf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                    "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                    "<</Length ${page.toByteArray().size}>>stream\n$page\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>")
                // Length counts the content's UTF-8 bytes, the same encoding that toByteArray
                // writes here, so lines with non-ASCII letters still match their stream.
                FileOutputStream(out.fileDescriptor).write(("%PDF-1.4\n" + objects.mapIndexed { i, o -> "${i + 1} 0 obj $o endobj\n" }.joinToString("") +
                    "trailer <</Root 1 0 R>>\n%%EOF\n").toByteArray())
                // Reports the requested pages as written, which ends the print job.
                callback.onWriteFinished(pages)
            }
        }
    }
}

/**
 * Each test starts from a login and a sync and then works one questionnaire screen by row index.
 */
class QuestionnaireTest : FormTest() {
    /**
     * Row i is the i-th child of the question list, i.e. the i-th question in the order the screen
     * lays them out.
     */
    private fun row(q: Activity, i: Int) = q.findViewById<LinearListView>(R.id.list_questions).getChildAt(i)

    /** The row's answer list; the adapter gives it the stored answer's id in place of its own. */
    private fun answers(q: Activity, i: Int) = (row(q, i) as android.view.ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<Spinner>().single() }

    /**
     * Sets the row's custom-answer field directly and does not settle afterwards.
     */
    private fun type(q: Activity, i: Int, text: String) = row(q, i).findViewById<EditText>(R.id.input_custom_answer).setText(text)

    /** Types into the row's search field and taps the first suggestion of its drop-down. */
    private fun pick(q: Activity, i: Int, typed: String) {
        // Only rows with a search field can be picked this way; on any other row findViewById
        // finds nothing and the next call fails.
        val field = row(q, i).findViewById<AutoCompleteTextView>(R.id.autocomplete_custom)
        field.setText(typed)
        // Suggestions appear only after the field's filter has run, so each poll settles the
        // looper before it checks the adapter's count.
        waitFor("suggestions for $typed") { settle(); field.adapter.count > 0 }
        // The suggestion's display text is read from its cursor through the adapter's
        // convertToString before the click.
        val suggestion = (field.adapter as android.widget.CursorAdapter).convertToString(field.adapter.getItem(0) as android.database.Cursor)
        // The item listener is called directly with no parent or view, for position 0 and id 0,
        // since the drop-down itself is not shown.
        field.onItemClickListener.onItemClick(null, null, 0, 0)
        // Then the field gets the suggestion's text, as a tap in the drop-down would put it there
        // in place of what was typed.
        field.setText(suggestion)
    }

    /**
     * Also returns the main screen, whose sync button the tests press after saving.
     */
    private fun openVisitReport(): Pair<MainActivity, Activity> {
        val main = loginAndSync().get()
        openCustomer(main, "1001")
        return main to startQuestionnaire(main, "Visit report")
    }

    @Test
    fun visitReportTakesEachKindOfAnswerAndAPhotoAndTheSyncSendsThemWithTheReport() {
        val (main, q) = openVisitReport()
        choose(answers(q, 0), "Good")
        type(q, 1, "6")
        type(q, 2, "1.79")
        // Tapping the row's text opens a DatePickerDialog; updateDate's month is zero-based, so
        // month 0 is sent as month 01.
        row(q, 3).findViewById<View>(R.id.text_dialog).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2031, 0, 15) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pick(q, 4, "Apple")
        pick(q, 5, "Saule")
        pick(q, 6, "fridge")
        type(q, 7, "Busy shop")
        takePhoto(q, q.findViewById(R.id.add_photo_1))

        // Saving with every required answer shows the save dialog instead of the missing-answers
        // toast.
        shadowOf(q).clickMenuItem(R.id.menu_save)
        saveReport(q)
        // Saving finishes the questionnaire screen and starts the main screen.
        assertTrue(q.isFinishing && started(q, MainActivity::class.java) != null)
        // Tapping the sync container starts the sync, which runSync then carries through to the
        // fake server.
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)

        val report = stored("questionnaire_reports").single { it.optString("questionnaire_title") == "Visit report" }
        val sent = report.getJSONArray("answers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // List answers and search picks arrive as answer_title with an empty comment, while typed
        // answers arrive as comment with an empty title; a pick sends the suggestion's full text.
        assertEquals(listOf("Good|", "|6", "|1.79", "2031-01-15|", "J-APL-1, 4770000000501, Apple juice 1 l|",
            "UAB Saule, Gedimino pr. 1, Vilnius|", "Drinks fridge, FR-2231|", "|Busy shop"), sent.map { it.optString("answer_title") + "|" + it.optString("comment") })
        // One photo gives image_count 1; fill_place 1 goes with the "at the customer" choice made
        // by saveReport.
        assertEquals(listOf("1001|1|1"), listOf(report.getString("customer_id") + "|" + report.getInt("image_count") + "|" + report.getInt("fill_place")))
        // The photo is sent as a document whose relation_id is the report's id; image_place 1
        // matches the first photo slot.
        val photo = stored("documents").single { it.getString("relation_id") == report.getString("report_id") }
        assertTrue(photo.getString("filename").endsWith("_1001_questionnaire.jpg"))
        assertEquals(1, photo.getInt("image_place"))
    }

    @Test
    fun backWithAnswersAsksFirstAndCloseReturnsToTheMainScreen() {
        val (_, q) = openVisitReport()
        type(q, 7, "Busy shop")
        q.onBackPressed()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The positive button leaves the screen open and starts nothing.
        assertTrue(!q.isFinishing && started(q, MainActivity::class.java) == null)
        q.onBackPressed()
        settle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        // The negative button closes the screen, goes back to the main screen and leaves no saved
        // report.
        assertTrue(q.isFinishing && started(q, MainActivity::class.java) != null)
        assertEquals(listOf<String>(), query("SELECT * FROM questionnaire_report WHERE questionnaire_report_questionnaire_id = 46"))
    }

    @Test
    fun saveWithoutARequiredAnswerOnlyAsksForIt() {
        val (_, q) = openVisitReport()
        type(q, 7, "Busy shop")
        shadowOf(q).clickMenuItem(R.id.menu_save)
        settle()
        assertEquals(q.getString(R.string.content_questionnaire_fill_empty_answers), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(null, q.fragmentManager.findFragmentByTag("save_send_report_dialog"))
    }

    @Test
    fun contractMenuPrintsTheContractDocumentsFromTheCustomerAndTheAnswers() {
        val main = loginAndSync().get()
        openCustomer(main, "1001")
        val q = startQuestionnaire(main, "Customer contract")
        type(q, 0, "Asta Jankauskiene")
        type(q, 1, "Director")
        choose(answers(q, 2), "Įstatai")
        type(q, 3, "Gedimino pr. 1, Vilnius")
        choose(answers(q, 4), "Pavedimu")
        choose(answers(q, 7), "Kainynas")

        // The documents are written to the documents folder under TEMP_FILE_PATH through the
        // printing shadow above.
        shadowOf(q).clickMenuItem(R.id.menu_form_contract)
        val documents = File(Globals.TEMP_FILE_PATH, "documents")
        // list() gives null when the folder is missing, and then every file counts as new;
        // otherwise files left by earlier tests are left out.
        val earlier = documents.list()?.toSet() ?: setOf()
        val made = { documents.listFiles()!!.filter { it.name !in earlier } }
        // Printing finishes after the menu tap, so the test polls until exactly four new files
        // exist.
        waitFor("the documents") { settle(); made().size == 4 }
        // Files are sorted by the text after their last underscore, which gives them a fixed order
        // to match the expected lists.
        val texts = made().sortedBy { it.name.substringAfterLast("_") }.map { it.readText() }
        assertTrue(texts.all { it.startsWith("%PDF") })
        // Entries in parentheses are whole lines as onWrite wraps them, and "\\(" in the Kotlin
        // source is a backslash before a parenthesis, as onWrite escapes it.
        for ((text, expected) in texts.zip(listOf(listOf("BENDROJI DALIS", "(UAB Saule)"),
                listOf("(Asta Jankauskiene Director)", "(Jonas Petraitis, Sales representative)", "adresu \\(-ais\\): Gedimino pr. 1, Vilnius", "per 30 kalendorinių dienų"),
                listOf("KAINYNAS", "(J-APL-1) ' (Apple juice 1 l)"), listOf("PANAUDOS SUTARTIS", "(Asta Jankauskiene, Director, Įstatai)")))) {
            expected.forEach { assertTrue("$it in $text", it in text) }
        }
        // Once the documents are made, the fourth photo slot shows its remove button.
        assertEquals(View.VISIBLE, q.findViewById<View>(R.id.remove_photo_4).visibility)
    }

    @Test
    fun contractWithoutAPriceListAnswerPrintsNoPriceList() {
        val main = loginAndSync().get()
        openCustomer(main, "1001")
        val q = startQuestionnaire(main, "Customer contract")
        choose(answers(q, 2), "Kita")
        choose(answers(q, 4), "Grynais")
        val documents = File(Globals.TEMP_FILE_PATH, "documents")
        // Unlike the test above, the list of existing files is read before the menu tap.
        val earlier = documents.list()?.toSet() ?: setOf()
        shadowOf(q).clickMenuItem(R.id.menu_form_contract)
        // The third slot's remove button is taken as the sign that printing has finished.
        waitFor("the documents") { settle(); q.findViewById<View>(R.id.remove_photo_3).visibility == View.VISIBLE }
        val made = documents.listFiles()!!.filter { it.name !in earlier }.map { it.readText() }
        assertEquals(3, made.size)
        assertTrue(made.none { "KAINYNAS" in it })
        // The fourth slot still offers a photo to be chosen.
        assertEquals(View.VISIBLE, q.findViewById<View>(R.id.select_photo_4).visibility)
    }

    @Test
    fun saveWithoutAFillPlaceOrSendWithoutAnEmailKeepsTheDialogAndSavesNothing() {
        val (_, q) = openVisitReport()
        choose(answers(q, 0), "Poor")
        shadowOf(q).clickMenuItem(R.id.menu_save)
        settle()
        val dialog = (q.fragmentManager.findFragmentByTag("save_send_report_dialog") as android.app.DialogFragment).dialog
        dialog.findViewById<View>(R.id.button_save).performClick()
        settle()
        // Pressing Save with no fill place puts the required-field error on the phone radio
        // button.
        assertEquals(q.getString(R.string.ui_input_required_field), dialog.findViewById<RadioButton>(R.id.radio_fill_place_phone).error)
        dialog.findViewById<RadioButton>(R.id.radio_fill_place_customer).performClick()
        dialog.findViewById<View>(R.id.button_save_and_send).performClick()
        settle()
        // Save and send with a fill place but no email puts its error on the forward field.
        assertEquals(q.getString(R.string.ui_dialog_save_send_report_email_required), dialog.findViewById<EditText>(R.id.email_forward).error)
        assertTrue(dialog.isShowing)
        // Neither press saves a report row.
        assertEquals(listOf<String>(), query("SELECT * FROM questionnaire_report WHERE questionnaire_report_questionnaire_id = 46"))
    }

    @Test
    fun competitorQuestionnaireRecordsCompetitorCategoryTypeAndProductPrices() {
        val main = loginAndSync().get()
        openCustomer(main, "1001")
        val q = startQuestionnaire(main, "Competitor prices")
        // The questionnaire screen starts VolfasQuestionActivity and finishes itself, so the test
        // goes on in the new screen.
        val volfas = Robolectric.buildActivity(VolfasQuestionActivity::class.java, started(q, VolfasQuestionActivity::class.java)).setup().get()
        assertTrue(q.isFinishing)
        choose(volfas.findViewById(R.id.vlf_competitors_drop), "AquaBest")
        choose(volfas.findViewById(R.id.vlf_category_drop), "WATER")
        choose(volfas.findViewById(R.id.vlf_type_drop), "Price")
        shadowOf(volfas).clickMenuItem(R.id.menu_save)
        // Saving before any product is added only shows this toast.
        assertEquals("Add a product first.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The footer button adds a product row with a product drop-down and shelf and discount
        // price fields.
        volfas.findViewById<View>(R.id.volfas_footer_button).performClick()
        settle()
        choose(volfas.findViewById(R.id.vlf_auto_product), "Still water 1.5 l")
        volfas.findViewById<EditText>(R.id.vlf_item_shelf_edit).setText("0.89")
        volfas.findViewById<EditText>(R.id.vlf_item_discount_edit).setText("0.79")
        shadowOf(volfas).clickMenuItem(R.id.menu_save)
        // leaving the save dialog and saving again sends the block once
        settle()
        (volfas.fragmentManager.findFragmentByTag("save_send_report_dialog") as android.app.DialogFragment).dialog.cancel()
        settle()
        shadowOf(volfas).clickMenuItem(R.id.menu_save)
        saveReport(volfas)
        main.findViewById<View>(R.id.sync_container).performClick()
        runSync(main)

        val report = stored("questionnaire_reports").single { it.optString("questionnaire_title") == "Competitor prices" }
        val sent = report.getJSONArray("answers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The pairs are question_title|answer_title: competitor, category and type first, then the
        // numbered product with its shelf and discount prices.
        assertEquals(listOf("Konkurentas:|AquaBest", "Kategorija:|WATER", "Tipas:|Price", "1. Produktas:|Still water 1.5 l",
            "Lentynos kaina:|0.89", "Akcijos kaina:|0.79"), sent.map { it.optString("question_title") + "|" + it.optString("answer_title") })
    }

    @Test
    fun cameraWritesTheWatermarkedPictureToTheGivenFolderAndReturnsItsPathTypeAndName() {
        val (_, q) = openVisitReport()
        val result = takePhoto(q, q.findViewById(R.id.add_photo_2))
        val path = result.getStringExtra(Globals.KEY_RETURN_EXTRA_FILE_PATH)!!
        // The picture goes directly into TEMP_FILE_PATH, and the filename extra is the file's own
        // name.
        assertEquals(Globals.TEMP_FILE_PATH.path, File(path).parent)
        assertEquals(File(path).name, result.getStringExtra(Globals.KEY_RETURN_EXTRA_FILENAME))
        assertTrue(path.endsWith("_1001_questionnaire.jpg"))
        assertEquals(Globals.CAMERA_FILE_TYPE_PHOTO, result.getIntExtra(Globals.KEY_RETURN_EXTRA_FILE_TYPE, -1))
        // the picture, turned upright, with the border and the watermark strip below it
        val picture = BitmapFactory.decodeFile(path)
        // The 64x48 picture with its sides swapped is 48 wide and 64 high; the border and strip
        // add 48 to the width and 88 to the height, giving 96x152.
        assertEquals(listOf(48 + 48, 64 + 88), listOf(picture.width, picture.height))
        // The result also reached the questionnaire, whose second slot now shows its remove
        // button.
        assertEquals(View.VISIBLE, q.findViewById<View>(R.id.remove_photo_2).visibility)
    }

    @Test
    fun cameraWithoutPictureDataKeepsShootingAndBackCancels() {
        val (_, q) = openVisitReport()
        // An empty byte array makes the picture callback get no image data.
        DeviceCamera.picture = { ByteArray(0) }
        // This camera info sets no orientation.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        q.findViewById<View>(R.id.add_photo_1).performClick()
        val camera = Robolectric.buildActivity(CameraControlActivity::class.java, shadowOf(q).nextStartedActivityForResult.intent).setup().get()
        shadowOf(camera).clickMenuItem(R.id.menu_camera_take_picture)
        // The screen is done with the failed shot once the camera fragment no longer reports
        // single-shot processing.
        waitFor("the failed picture") { settle(); !(camera.fragmentManager.findFragmentById(R.id.container) as CameraViewFragment).isSingleShotProcessing }
        assertTrue(!camera.isFinishing)
        camera.onBackPressed()
        // Back with no saved picture returns RESULT_CANCELED to the questionnaire.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).resultCode)
    }
}
