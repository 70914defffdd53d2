/*
 * Shows a product's photos in a dialog with no title bar and a transparent background, pinned to
 * the top of the screen, with up to three photo slots. The companion showDialog builds the
 * fragment through newInstance, which stores the product ID in its arguments. onCreateView reads
 * that ID, asks AppDB for the product's image documents and fills the slots in list order. Each
 * filled slot draws its image just before its first draw and, when tapped, opens
 * GalleryDialogFragment for that photo. onActivityCreated styles the dialog window after the views
 * exist.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.widget.ImageView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppImage
import lt.cyvania.utils.AppLog

/**
 * Product photos dialog fragment. This fragment displays up to three photos of a product.
 */
class ProductPhotosListDialogFragment : DialogFragment() {

    /**
     * The three photo slots; findViews must assign them before any other step in onCreateView,
     * because every later access uses !!.
     */
    private var vPhoto1: ImageView? = null
    private var vPhoto2: ImageView? = null
    private var vPhoto3: ImageView? = null

    /**
     * Turned into a string for the image query, so a missing ID reaches AppDB as "0".
     */
    private var productID: Long? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Android requires window features to be requested before the dialog's content is added,
        // so the title bar is removed here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.product_details_photos, container, false)

        findViews(v)

        // A null passed to showDialog becomes 0L, so the query gets "0".
        productID = arguments.getLong(Globals.KEY_PRODUCT_ID)
        val productPhotos = AppDB.getProductImage(activity.baseContext, productID.toString(), MSMDocument.Types.IMAGE)

        // The list size decides which slots are used. With two photos, slots 1 and 2 get images
        // and slot 3 is hidden. With none, the else branch shows one placeholder.
        if (productPhotos.size > 0) {
            vPhoto1!!.visibility = View.VISIBLE
            // The listener removes itself first, so loading runs only once, just before the first
            // draw after layout. Returning true lets that draw go ahead.
            vPhoto1!!.viewTreeObserver.addOnPreDrawListener(object : android.view.ViewTreeObserver.OnPreDrawListener {

                override fun onPreDraw(): Boolean {
                    vPhoto1!!.viewTreeObserver.removeOnPreDrawListener(this)
                    // Only a photo with a local file is drawn into the slot. A photo without one
                    // only logs a message, and the slot shows whatever the layout gives it.
                    if (productPhotos[0]?.hasLocalFile()!!)
                        AppImage.showLocalImage(productPhotos[0]?.mLocalFilePath!!, vPhoto1!!, R.drawable.ic_view_picture)
                    else
                        AppLog.d("DISP_IMG (1) displaying image from URL")
                    return true
                }
            })

            vPhoto1!!.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View?) {
                    // The photo's auto-increment id is passed as a string, and this fragment
                    // becomes the gallery dialog's target.
                    GalleryDialogFragment.showDialog(this@ProductPhotosListDialogFragment, fragmentManager, productPhotos[0]!!.getAutoIncrementId().toString())
                }
            })

            // Slots 2 and 3 repeat slot 1's steps for the second and third list entries. When the
            // list is too short, they are set to GONE instead.
            if (productPhotos.size > 1) {
                vPhoto2!!.viewTreeObserver.addOnPreDrawListener(object : android.view.ViewTreeObserver.OnPreDrawListener {

                    override fun onPreDraw(): Boolean {
                        vPhoto2!!.viewTreeObserver.removeOnPreDrawListener(this)
                        if (productPhotos[1]!!.hasLocalFile())
                            AppImage.showLocalImage(productPhotos[1]?.mLocalFilePath!!, vPhoto2!!, R.drawable.ic_view_picture)
                        else
                            AppLog.d("DISP_IMG (2) displaying image from URL")
                        return true
                    }
                })

                vPhoto2!!.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(view: View?) {
                        GalleryDialogFragment.showDialog(this@ProductPhotosListDialogFragment, fragmentManager, productPhotos[1]!!.getAutoIncrementId().toString())
                    }
                })
            }
            else vPhoto2!!.visibility = View.GONE

            if (productPhotos.size > 2) {
                vPhoto3!!.viewTreeObserver.addOnPreDrawListener(object : android.view.ViewTreeObserver.OnPreDrawListener {

                    override fun onPreDraw(): Boolean {
                        vPhoto3!!.viewTreeObserver.removeOnPreDrawListener(this)
                        if (productPhotos[2]!!.hasLocalFile())
                            AppImage.showLocalImage(productPhotos[2]?.mLocalFilePath!!, vPhoto3!!, R.drawable.ic_view_picture)
                        else
                            AppLog.d("DISP_IMG (3) displaying image from URL")
                        return true
                    }
                })

                vPhoto3!!.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(view: View?) {
                        GalleryDialogFragment.showDialog(this@ProductPhotosListDialogFragment, fragmentManager, productPhotos[2]!!.getAutoIncrementId().toString())
                    }
                })
            }
            else vPhoto3!!.visibility = View.GONE

        }
        else {
            // When there are no photos, every slot gets the ic_no_picture placeholder and loses
            // its click handler. Slots 2 and 3 are then hidden, so a single placeholder remains.
            AppImage.showLocalImage(null, vPhoto1!!, R.drawable.ic_no_picture)
            vPhoto1!!.setOnClickListener(null)
            AppImage.showLocalImage(null, vPhoto2!!, R.drawable.ic_no_picture)
            vPhoto2!!.setOnClickListener(null)
            AppImage.showLocalImage(null, vPhoto3!!, R.drawable.ic_no_picture)
            vPhoto3!!.setOnClickListener(null)

            vPhoto2!!.visibility = View.GONE
            vPhoto3!!.visibility = View.GONE
        }

        return v
    }

    private fun findViews(v: View) {
        vPhoto1 = v.findViewById(R.id.view_photo_1) as ImageView
        vPhoto2 = v.findViewById(R.id.view_photo_2) as ImageView
        vPhoto3 = v.findViewById(R.id.view_photo_3) as ImageView
    }

    override fun onActivityCreated(arg0: Bundle?) {
        super.onActivityCreated(arg0)
        // The dialog's window exists by this point, so it can be styled here: a transparent
        // background, full width, content height, and placement at the top centre.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        dialog.window.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
    }


    companion object {

        /**
         * show and dismissDialog both use this tag, so dismissDialog finds the dialog that
         * showDialog added.
         */
        private var dialogTag = "product_photos_list_dialog"


        /**
         * Displays dialog fragment.
         *
         * @param fragment Fragment reference to invoke method in.
         * @param fm Fragment manager to use.
         * @param productID Product ID.
         */
        fun showDialog(fragment: Fragment, fm: FragmentManager, productID: Long?) {
            // The fragment gets request code 0 with its target, so the target fragment can be
            // reached from the dialog.
            val dialog = newInstance(productID)
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        /**
         * Closes currently opened dialog.
         *
         * @param fm Fragment manager to use.
         */
        fun dismissDialog(fm: FragmentManager) {
            // If no fragment with this tag is attached, the lookup returns null and nothing is
            // dismissed.
            val dialog = fm.findFragmentByTag(dialogTag) as DialogFragment?
            if (dialog != null) dialog.dismiss()
        }

        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param productID Product ID.
         * @return A new instance of fragment ProductPhotosListDialogFragment.
         */
        private fun newInstance(productID: Long?): ProductPhotosListDialogFragment {
            val fragment = ProductPhotosListDialogFragment()
            // productID goes in the arguments, so a fragment the framework recreates keeps it. A
            // null ID becomes 0L.
            val args = Bundle()
            args.putLong(Globals.KEY_PRODUCT_ID, if (productID != null) productID else 0L)
            fragment.arguments = args
            return fragment
        }
    }
}
