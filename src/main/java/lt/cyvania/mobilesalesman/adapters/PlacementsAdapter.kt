/*
 * Lists merchandising products whose placement answer is a free placement still lacking a shelf
 * date, inflating one row per product and hiding rows that do not qualify. Each shown row offers a
 * quantity dialog, a date picker and an expandable strip of up to three stored images. A picked
 * date reaches onDateSet through selectedAnswer, which buildDateDialog must set first; the date is
 * then stored, the fragment's shown count lowered and a send-only sync started. Each position adds
 * to the fragment's shown count at most once, tracked in countedPositions until clear() resets it.
 */
package lt.cyvania.mobilesalesman.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.res.Configuration
import android.graphics.Color
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList
import java.util.Calendar
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.fragments.CustomerPlacementsFragment
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppImage

/**
 * ListView adapter to show placement-type merchandising products.
 */
class PlacementsAdapter(var activity: Activity, layoutResourceId: Int, var items: ArrayList<MSMMerchandisingProduct>, var fragment: CustomerPlacementsFragment) : ArrayAdapter<MSMMerchandisingProduct>(activity.baseContext, layoutResourceId, items), DatePickerDialog.OnDateSetListener {
    /**
     * Answer the open date picker writes to; buildDateDialog sets it and onDateSet consumes and
     * clears it, so only one pending date exists at a time.
     */
    private var selectedAnswer: MSMMerchandisingAnswer? = null
    private val inflater: LayoutInflater = LayoutInflater.from(activity.baseContext)
    private var shouldReload: Boolean = false
    /** The rows already counted in the fragment's shown count, so a row rendered again is not counted twice. */
    private val countedPositions = HashSet<Int>()

    val windowManager: WindowManager
        get() = (activity as MainActivity).windowManager


    /**
     * Worked out from the default display's pixel sizes, not the configuration: 720 wide by 1280
     * high gives portrait, 1280 by 720 landscape, equal sides square.
     */
    val screenOrientation: Int
        get() {
            val display = windowManager.defaultDisplay
            val orientation: Int
            if (display.width == display.height) {
                orientation = Configuration.ORIENTATION_SQUARE
            } else {
                if (display.width < display.height) {
                    orientation = Configuration.ORIENTATION_PORTRAIT
                } else {
                    orientation = Configuration.ORIENTATION_LANDSCAPE
                }
            }
            return orientation
        }

    /**
     * DatePicker months are zero-based, so month 2 becomes "03"; day 5 becomes "05", giving a
     * "year-03-05" string for the stored shelf date.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // A callback with no pending answer has nothing to attach the date to and is dropped.
        if (selectedAnswer == null) return

        var monthStr = "" + (month + 1)
        if ((month + 1) < 10) monthStr = "0" + monthStr
        var dayStr = "" + dayOfMonth
        if (dayOfMonth < 10) dayStr = "0" + dayStr

        // Once the answer has a shelf date, the next getView hides that row, so decreaseShownData
        // takes back the one count the row added before the send-only sync starts.
        AppDB.addDateToMerchandisingAnswer(activity.baseContext, selectedAnswer!!, ("$year-$monthStr-$dayStr"))
        notifyDataSetChanged()
        fragment.decreaseShownData()
        fragment.showProgress()
        shouldReload = true
        SyncService.startSyncSendOnly(activity, this.javaClass.name, false)
        // Cleared so a later picker callback cannot write to this answer again.
        selectedAnswer = null
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, view: View?, parentView: ViewGroup): View {
        // A fresh row is inflated on each call instead of reusing the passed-in view, which is why
        // the ViewHolder lint warning is suppressed.
        val lawView = inflater.inflate(R.layout.list_item_placement, parentView, false)
        val product = getItem(position)
        val holder = ItemHolder()

        // Answers are reloaded from the database on every render, before the visibility check uses
        // them.
        product!!.fillAnswersFromDb(activity.baseContext)
        setupHolderView(holder, lawView)

        val placementAnswer = getRequiredAnswer(product)
        // A row is hidden when the product has no answers, when no free-placement answer exists,
        // or when that answer already has a non-empty shelf date; a free answer with an empty
        // shelf date is shown.
        var hide = (product.answers.size <= 0 || (placementAnswer != null && placementAnswer.shelfDate != null && !placementAnswer.shelfDate!!.isEmpty()))
        hide = hide || placementAnswer == null

        if (!hide) {
            val productName = AppDB.getProductName(activity.baseContext, product.productId)
            val placementText: TextView?

            if (product.merchandisingFinished != null) {
                placementText = holder.placementText
                // Text is the part before the first space of merchandisingFinished, or of date
                // when that is null, then the product name (blank if unknown) and the selected
                // answer; "A B" contributes just "A".
                if (placementText != null) placementText.text = ("${product.merchandisingFinished!!.split(" ")[0]} ${(if (productName != null) productName else "")} ${placementAnswer!!.selectedAnswer}")
            } else {
                placementText = holder.placementText
                if (placementText != null) placementText.text = ("${product.date!!.split(" ")[0]} ${(if (productName != null) productName else "")} ${placementAnswer!!.selectedAnswer}")
            }

            // Both listeners capture this row's answer, so each dialog writes to the right record.
            holder.addQtyButton!!.setOnClickListener { buildQuantityDialog(placementAnswer!!) }
            holder.dateButton!!.setOnClickListener { buildDateDialog(placementAnswer!!) }

            // Toggles the image strip, swapping the arrow icon to match the new state.
            holder.expandButton!!.setOnClickListener {
                if (holder.imagesContainer!!.isShown) {
                    holder.imagesContainer!!.visibility = View.GONE
                    holder.expandButton!!.setImageResource(R.drawable.ic_navigation_expand_light)
                } else {
                    holder.imagesContainer!!.visibility = View.VISIBLE

                    holder.expandButton!!.setImageResource(R.drawable.ic_expand_less_black_24dp)
                    if (!holder.hasLoaded) { // load the stored placement images only once
                        // Entries 0, 1 and 2 fill the three image views in order; an entry with a
                        // null local path leaves its view showing whatever it had.
                        val files = AppDB.getPlacementImages(activity.baseContext, product.merchandisingProductId!!, MSMDocument.Types.IMAGE)
                        if (files[0].mLocalFilePath != null && holder.imageView1 != null)
                            AppImage.showLocalImage(files[0].mLocalFilePath!!, holder.imageView1!!, R.drawable.ic_view_picture)

                        if (files[1].mLocalFilePath != null && holder.imageView2 != null)
                            AppImage.showLocalImage(files[1].mLocalFilePath!!, holder.imageView2!!, R.drawable.ic_view_picture)

                        if (files[2].mLocalFilePath != null && holder.imageView3 != null)
                            AppImage.showLocalImage(files[2].mLocalFilePath!!, holder.imageView3!!, R.drawable.ic_view_picture)
                        holder.hasLoaded = true
                    }
                }
            }

            setTextSizeByOrientation(holder)
            // Each visible row adds one to the fragment's shown count, once. onDateSet takes one away.
            if (countedPositions.add(position)) fragment.increaseShownData()
            fragment.showProgress()
            view?.tag = holder
        } else holder.container!!.visibility = View.GONE

        return lawView
    }

    /**
     * Resetting the counted positions lets rows shown after a clear add to the fragment's count
     * again.
     */
    override fun clear() {
        super.clear()
        countedPositions.clear()
    }

    /**
     * Only when small-screen view is enabled: landscape sets 14 and portrait 12; square or
     * undefined leaves the layout's size.
     */
    private fun setTextSizeByOrientation(holder: ItemHolder) {
        val orientation = when (CRMConfig.getInstance(context).isEnableSmallScreenView) {
            true -> screenOrientation
            false -> Configuration.ORIENTATION_UNDEFINED
        }

        if (CRMConfig.getInstance(context).isEnableSmallScreenView && holder.placementText != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                holder.placementText!!.setTextSize(14f)
            else if (orientation == Configuration.ORIENTATION_PORTRAIT)
                holder.placementText!!.setTextSize(12f)
        }
    }

    /**
     * Sets the view from resources
     */
    private fun setupHolderView(holder: ItemHolder, lawView: View) {
        holder.expandButton = lawView.findViewById<View>(R.id.action_expand) as ImageButton
        holder.placementText = lawView.findViewById<View>(R.id.placement_text) as TextView
        holder.addQtyButton = lawView.findViewById<View>(R.id.action_add_quantity) as ImageButton
        holder.dateButton = lawView.findViewById<View>(R.id.action_select_date) as ImageButton
        holder.imagesContainer = lawView.findViewById<View>(R.id.answer_images_container) as LinearLayout
        holder.imageView1 = lawView.findViewById<View>(R.id.answer_image1) as ImageView
        holder.imageView2 = lawView.findViewById<View>(R.id.answer_image2) as ImageView
        holder.imageView3 = lawView.findViewById<View>(R.id.answer_image3) as ImageView
        // Images start collapsed and only appear, and load, when the expand button is pressed.
        holder.imagesContainer!!.visibility = View.GONE
        holder.container = lawView.findViewById<View>(R.id.itm_container) as LinearLayout
    }

    /**
     * Returns the first answer whose questionnaire title matches the placements question ignoring
     * case and whose selected answer contains the placements "free" string, or null when none
     * does.
     */
    private fun getRequiredAnswer(product: MSMMerchandisingProduct): MSMMerchandisingAnswer? {
        for (answer in product.answers) {
            if (answer.questionnaireTitle.equals(activity.getString(R.string.placements_question_title), true) && answer.selectedAnswer != null) {
                if (answer.selectedAnswer!!.contains(activity.getString(R.string.placements_free)))
                    return answer
            }
        }
        return null
    }

    /**
     * Number-only input; saving passes the entered value to AppDB and keeps the returned quantity
     * as the answer's comment text, while cancel does nothing.
     */
    private fun buildQuantityDialog(answer: MSMMerchandisingAnswer) {
        val dialog = AlertDialog.Builder(activity)
        dialog.setMessage(activity.getString(R.string.placements_add_dialog_title))

        val input = EditText(activity.baseContext)
        val p = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)

        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.layoutParams = p
        input.setTextColor(Color.BLACK)
        dialog.setView(input)
        dialog.setPositiveButton(activity.getString(R.string.placements_dialog_save)) { _, _ ->
            // an empty or unparsable entry is ignored
            val entered = input.text.toString().toIntOrNull() ?: return@setPositiveButton
            val quantity = AppDB.addQuantityToMerchandisingAnswer(activity.baseContext, answer, entered)
            answer.comment = quantity.toString()
        }
        dialog.setNegativeButton(activity.getString(R.string.placements_dialog_cancel)) { _, _ -> }
        dialog.show()
    }

    private fun buildDateDialog(answer: MSMMerchandisingAnswer) {
        // Opens on today's date from three separate Calendar reads; selectedAnswer is set after
        // show, but the listener only fires on a later user action, so it is ready in time.
        val datePicker = DatePickerDialog(activity, this, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        datePicker.show()
        selectedAnswer = answer
    }

    /**
     * Holder class for views
     */
    private class ItemHolder {
        var expandButton: ImageButton? = null
        var placementText: TextView? = null
        var addQtyButton: ImageButton? = null
        var dateButton: ImageButton? = null
        var imagesContainer: LinearLayout? = null
        var imageView1: ImageView? = null
        var imageView2: ImageView? = null
        var imageView3: ImageView? = null
        /**
         * Set after the first expand so later expands of the same row skip reloading images; since
         * getView builds a new holder each call, it resets whenever the row is rendered again.
         */
        var hasLoaded: Boolean = false
        var container: LinearLayout? = null
    }
}
