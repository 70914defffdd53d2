/*
 * Shows one document's picture in a borderless lightbox dialog that covers most of the screen. A
 * caller uses showDialog, which puts the identifier in the arguments bundle and adds the fragment
 * under a fixed tag. onCreate reads the identifier back, and onCreateView loads the document from
 * AppDB. On the image view's first pre-draw, the view shows the local file or starts a download
 * task. Tapping anywhere calls dismissDialog, which finds the dialog again by that same tag.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.asynctasks.DisplayImageFromURLTask
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppImage

class GalleryDialogFragment : DialogFragment() {
    /**
     * Read from the arguments in onCreate and later parsed as a Long to look up the document, so
     * it must hold a numeric string.
     */
    private var customerID: String? = null
    private var document: MSMDocument? = null

    private var vImage: ImageView? = null
    private var vProgress: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The window has no title bar and a transparent background, so only the inflated layout is
        // visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_lightbox, container, true)

        val displayRect = Rect()
        val decorView = activity.window.decorView
        decorView.getWindowVisibleDisplayFrame(displayRect)

        // The layout is sized from the visible window frame rather than the full display; for
        // example, a 1080x1920 frame gives minimums of 972x1728.
        view.minimumWidth = (displayRect.width() * 0.9f).toInt()
        view.minimumHeight = (displayRect.height() * 0.9f).toInt()
        // A tap on the root view closes the dialog through the tag lookup, not by calling dismiss
        // on this instance directly.
        view.setOnClickListener {
            dismissDialog(fragmentManager)
        }

        // If customerID was never set, Long.valueOf throws a NumberFormatException here.
        document = AppDB.getDocument(activity, java.lang.Long.valueOf(customerID))

        vImage = view.findViewById(R.id.larger_image) as ImageView
        vProgress = view.findViewById(R.id.larger_image_progress_bar) as ProgressBar

        // Load the image once the view has been measured
        val observer = vImage!!.viewTreeObserver
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing the listener first makes the load run once; otherwise every later frame
                // would start the load or a new download again.
                vImage!!.viewTreeObserver.removeOnPreDrawListener(this)
                if (document!!.hasLocalFile()) {
                    val uri = document!!.mLocalFilePath!!
                    AppImage.showLocalImage(uri, vImage!!, R.drawable.ic_view_picture)
                } else {
                    val task = DisplayImageFromURLTask(activity, document, vImage, vProgress)
                    task.execute()
                }
                // Returning true lets the current frame draw without delay.
                return true
            }

        })
        return view
    }

    companion object {
        /**
         * Both show methods and dismissDialog share this tag, so dismissDialog closes whichever
         * fragment the manager currently holds under it.
         */
        private var dialogTag = "gallery_view_dialog"

        fun showDialog(fragment: Fragment, fm: FragmentManager, customerID: String) {
            val dialog = newInstance(customerID)
            // Request code 0 is stored with the target fragment.
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        fun showDialog(fm: FragmentManager, customerID: String) {
            val dialog = newInstance(customerID)
            dialog.show(fm, dialogTag)
        }

        /**
         * If the manager is null or nothing is tagged, nothing happens; the cast expects the
         * tagged fragment to be a DialogFragment.
         */
        fun dismissDialog(fm: FragmentManager?) {
            if (fm != null) {
                val fragment = fm.findFragmentByTag(dialogTag)
                if (fragment != null) {
                    val galleryDialog = fragment as DialogFragment
                    galleryDialog.dismiss()
                }
            }
        }

        /**
         * The identifier goes through the arguments bundle, so onCreate can read it again when the
         * fragment is recreated.
         */
        private fun newInstance(customerID: String): GalleryDialogFragment {
            val fragment = GalleryDialogFragment()
            fragment.arguments = Bundle().apply {
                putString(Globals.KEY_CUSTOMER_ID, customerID)
            }
            return fragment
        }
    }
}
