/*
 * Renders a product's tag string as a row of colored labels inside a LinearLayout. On construction
 * the shared instance reads nine tag definitions from CRMConfig into TagHolder records. setTags
 * then splits the product's colon-separated keys, matches each key to a definition without regard
 * to case, and inflates one styled TextView per match. Keys with no definition are skipped without
 * any message.
 */
package lt.cyvania.mobilesalesman.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppString

class ProductTagsHelper private constructor(private val mContext: Context) {

    /**
     * Filled once in initCoreData in PRODUCT_TAG1 to PRODUCT_TAG9 order, so when two definitions
     * share a key the lookup finds the earlier one.
     */
    private val mTags = arrayListOf<TagHolder>()
    /**
     * Keys listed here are filtered out in setTags before any lookup.
     */
    private val mTagsToIgnore = arrayListOf<String>()

    companion object {

        @SuppressLint("StaticFieldLeak")
        private var instance: ProductTagsHelper? = null

        // The context passed on the first call is kept for the life of the process. Later calls
        // return the same instance and ignore their argument, so the tag definitions reflect the
        // configuration as it was at that first call.
        fun getInstance(context: Context): ProductTagsHelper {
            if (instance == null)
                instance = ProductTagsHelper(context)

            return instance!!
        }
    }


    init {

        initCoreData()
    }

    fun setTags(inflater: LayoutInflater, container: LinearLayout, productTags: String) {

        // Clearing first makes repeated calls replace the row rather than append to it.
        if (container.childCount > 0) container.removeAllViews()

        if (!AppString.isEmpty(productTags)) {

            // The string is trimmed with AppString.removeAtEnd before splitting, and trailing
            // empty pieces are dropped after the split, so "A:B:" yields A and B.
            val tagsString = AppString.removeAtEnd(productTags, 1)
            val tags = tagsString!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (tag in tags.filter { !mTagsToIgnore.contains(it) })
                setTag(inflater, container, getTagHolder(tag))
        }
    }

    private fun setTag(inflater: LayoutInflater, container: LinearLayout, tagConfig: TagHolder?) {

        if (tagConfig != null) {

            // Inflated without a parent, so the layout's root parameters are dropped and replaced
            // below. The layout's background must be a GradientDrawable for the cast to succeed.
            val view = inflater.inflate(R.layout.tag_view, null) as TextView

            view.text = tagConfig.shortName

            val shape = view.background as GradientDrawable
            // The color text goes through Color.parseColor, which throws for a value it cannot
            // read, such as an empty field.
            shape.setColor(Color.parseColor(tagConfig.color))

            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            // A right margin of 10 pixels spaces the labels apart, and the last label keeps its
            // margin too.
            lp.setMargins(0, 0, 10, 0)
            view.layoutParams = lp

            container.addView(view)
        }
    }

    private fun initCoreData() {

        val config = CRMConfig.getInstance(mContext)

        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG1)))
        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG2)))
        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG3)))
        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG4)))
        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG5)))
        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG6)))
        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG7)))
        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG8)))
        mTags.add(TagHolder(config.getString(CRMConfig.Params.PRODUCT_TAG9)))
    }

    private fun getTagHolder(tagKey: String): TagHolder? {

        // Returns null when no definition matches, which setTag treats as nothing to draw.
        return mTags.firstOrNull { it.key.equals(tagKey, true) }
    }

    inner class TagHolder(data: String) {

        var key: String
        var shortName: String
        var color: String
        var name: String

        init {
            // Expects at least four semicolon-separated fields: key, short name, color and full
            // name. Fewer fields make the index lookups throw, and any extra fields are ignored.
            val parts = data.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            key = parts[0]
            shortName = parts[1]
            color = parts[2]
            name = parts[3]
        }
    }
}
