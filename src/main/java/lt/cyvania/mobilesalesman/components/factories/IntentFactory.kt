/*
 * Builds ready-to-start Intents for dialing, browsing, picking or viewing images, viewing
 * documents, composing mail and opening screens; the caller passes the result to startActivity.
 * Most wrap the target in a chooser titled by the caller, while previewDocument and
 * openActivityWithSpecificFragment return it bare. getUnknownIntent relies on fileExt to turn the
 * path's extension into a MIME type.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap

import java.io.File

import lt.cyvania.mobilesalesman.system.configurations.Globals

object IntentFactory {

    fun makePhoneCall(telNr: String, chooserTitle: String): Intent {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNr))
        return Intent.createChooser(callIntent, chooserTitle)
    }

    fun openBrowser(http: String, chooserTitle: String): Intent {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(http)

        return Intent.createChooser(browserIntent, chooserTitle)
    }

    fun selectLocalPictureIntent(chooserTitle: String): Intent {
        val intent = Intent()
        intent.type = "image/*"
        // ACTION_PICK hands back the chosen image's Uri only when started for a result.
        intent.action = Intent.ACTION_PICK
        return Intent.createChooser(intent, chooserTitle)
    }

    fun openLocalPicture(filePath: String, chooserTitle: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val file = File(filePath)
        intent.setDataAndType(Uri.fromFile(file), "image/*")
        return Intent.createChooser(intent, chooserTitle)
    }

    fun openLocalPictureWithPermnissions(filePath: String, chooserTitle: String, context: Context): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val file = File(filePath)
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority; the content Uri and read grant let another app view the
        // file.
        val uriPath = FileProvider.getUriForFile(context,
                context.applicationContext.packageName + ".data.providers.FileProvider", file)
        intent.setDataAndType(uriPath, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(intent, chooserTitle)
    }

    fun previewDocument(fileUri: Uri): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = fileUri
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }


    fun sendMail(emails: Array<String>, subject: String, body: String, chooserTitle: String): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, emails)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        return Intent.createChooser(intent, chooserTitle)
    }

    fun getUnknownIntent(localFile: String, chooserTitle: String): Intent {
        val myMime = MimeTypeMap.getSingleton()
        val newIntent = Intent(Intent.ACTION_VIEW)
        // A path with no dot makes fileExt return null and this line throw; substring(1) drops the
        // dot, so "IMG.JPG" yields "jpg", and an unknown extension gives a null MIME type.
        val mimeType = myMime.getMimeTypeFromExtension(fileExt(localFile)!!.substring(1))
        newIntent.setDataAndType(Uri.fromFile(
                File(localFile)),
                mimeType)
        // The new-task flag goes on both the target and the chooser so the chooser can start from
        // a non-Activity context.
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return Intent.createChooser(newIntent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    }

    /**
     * Cuts any query at "?", takes the text from the last ".", trims at "%" or "/" and lowercases;
     * "photo.PNG?x=1" gives ".png" and "dir/a.b/file" gives ".b".
     */
    private fun fileExt(url: String?): String? {
        var _url = url
        if (_url!!.indexOf("?") > -1) {
            _url = _url.substring(0, _url.indexOf("?"))
        }
        return if (_url.lastIndexOf(".") == -1) {
            null
        } else {
            var ext = _url.substring(_url.lastIndexOf("."))
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            ext.toLowerCase()
        }
    }

    /**
     * Both bundles are optional; the fragment name is always added, and the fragment bundle
     * travels as one nested extra rather than merged with the activity extras.
     */
    fun openActivityWithSpecificFragment(currentActivity: Activity, newActivityClass: Class<*>, fragmentClassName: String, dataBundleForActivity: Bundle?, dataBundleForFragment: Bundle?): Intent {
        val callingActivity = Intent(currentActivity, newActivityClass)
        if (null != dataBundleForActivity) callingActivity.putExtras(dataBundleForActivity)
        callingActivity.putExtra(Globals.KEY_FRAGMENT_CLASS_NAME, fragmentClassName)
        if (null != dataBundleForFragment) callingActivity.putExtra(Globals.KEY_FRAGMENT_BUNDLE, dataBundleForFragment)
        callingActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        callingActivity.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        return callingActivity
    }
}
