/*
 * Converts a list of HTML strings into PDF files one at a time and reports their content URIs.
 * Each string is loaded into a new WebView; when the page finishes, it is printed to a PDF, its
 * FileProvider URI is stored, the string is removed and createDocuments runs again. An empty list
 * hands all stored URIs to the listener.
 */
package lt.cyvania.mobilesalesman

import android.annotation.SuppressLint
import android.net.Uri
import android.print.PdfPrint
import android.print.PrintAttributes
import android.support.v4.content.FileProvider
import android.webkit.WebView
import android.webkit.WebViewClient
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import java.io.File

class PdfFormatter(val context: BaseActivity, private val pdfFormattedListener: PdfFormattedListener) {

    /**
     * Never reset, so file numbers keep rising across batches.
     */
    private var counter = 0

    private var documentName: String = ""
    private var documentUris = arrayOf<Uri>()

    interface PdfFormattedListener {
        fun allPdfDoneFormatting(documentUris: Array<Uri>)
    }

    private var htmlStrings: ArrayList<String> = arrayListOf()
    private lateinit var webView: WebView
    lateinit var file: File
    private var customerId: String = ""

    /**
     * The caller's list is kept by reference and emptied one item per finished page.
     */
    fun createDocuments(htmlStrings: ArrayList<String>, customerId: String) {
        this.customerId = customerId
        this.htmlStrings = htmlStrings

        if (htmlStrings.isNotEmpty())
            loadWebView(htmlStrings.first())
        else {
            pdfFormattedListener.allPdfDoneFormatting(documentUris)
            // Cleared only after the listener runs, so the next batch starts with no URIs.
            documentUris = arrayOf()
        }
    }

    private fun loadWebView(htmlString: String) {
        webView = WebView(context)
        // The asset base URL lets relative links in the HTML load bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null)

        // Each loaded page is printed to PDF, then the next HTML string is processed
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                createDocumentFromWebView()
                createDocumentUri()
                // Removing the printed string before recursing moves the queue forward; without it
                // the same page would reload forever.
                htmlStrings.removeAt(0)
                createDocuments(htmlStrings, customerId)
            }
        }
    }

    @SuppressLint("NewApi")
    private fun createDocumentFromWebView() {
        // Example: the second page of a batch for customer 42 is named
        // <date>_<user>_42_contract_2.pdf.
        counter++
        documentName = "${TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_DATETIME)}_" +
                "${context.app!!.auth!!.userInfoField}_${customerId}_contract_${counter}.pdf"

        val printAdapter = webView.createPrintDocumentAdapter("test")
        file = File(Globals.TEMP_FILE_PATH.path, "documents")

        val printAttributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("id", "print", 200, 200))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()

        PdfPrint(printAttributes).print(printAdapter, file, documentName)
    }

    private fun createDocumentUri() {
        // Uses the file and documentName set by createDocumentFromWebView, so it must run after
        // that method.
        val documentFile = File("${file.path}/$documentName")

        val documentUri = FileProvider.getUriForFile(context,
                context.applicationContext.packageName + ".data.providers.FileProvider",
                documentFile
        )

        documentUris += documentUri
    }
}
