/*
 * Turns product category specs from the CRM configuration into tag-filtered category rows for a
 * categories adapter. The enabled specs are parsed once, when the single instance is built. Each
 * spec becomes a CategoryHolder that records which TAGn markers its tag string contains.
 * getTagCategories then turns every holder into an MSMProductCategory of type TAGS under the
 * parent's path, asks AppDB how many products match its tags, and appends it to the adapter.
 */
package lt.cyvania.mobilesalesman.helpers

import android.content.Context

import lt.cyvania.mobilesalesman.adapters.CategoriesAdapter
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig

/**
 * The constructor is private, so instances come only from getInstance in the companion.
 */
class ProductCategoriesHelper private constructor(private val mContext: Context) {
    /**
     * Holds the enabled specs in the order SPEC1 to SPEC9. It is filled only in init, so later
     * configuration changes do not reach an existing instance.
     */
    private val mCategories: MutableList<CategoryHolder>

    init {
        mCategories = ArrayList()

        val crmConfig = CRMConfig.getInstance(mContext)
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC1))
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC2))
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC3))
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC4))
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC5))
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC6))
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC7))
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC8))
        addCategoryFromCRMConfig(crmConfig.getString(CRMConfig.Params.PRODUCT_CATEGORY_SPEC9))
    }

    /**
     * From the parent category only its path is used. The same adapter is returned after one row
     * per holder is added, and with no enabled specs it comes back unchanged.
     */
    fun getTagCategories(
            adapter: CategoriesAdapter,
            category: MSMProductCategory,
            pricebookID: Long?,
            customerID: String,
            pricebookType: Int): CategoriesAdapter {
        for (i in mCategories.indices) {
            val category2 = MSMProductCategory().apply {
                this.type = MSMProductCategory.Types.TAGS
                this.title = mCategories[i].name
                this.path = category.path
                this.tags = mCategories[i].tags
                this.tag1name = mCategories[i].tag1name
                this.tag1value = mCategories[i].tag1value
                this.tag2name = mCategories[i].tag2name
                this.tag2value = mCategories[i].tag2value
                this.tag3name = mCategories[i].tag3name
                this.tag3value = mCategories[i].tag3value
                this.tag4name = mCategories[i].tag4name
                this.tag4value = mCategories[i].tag4value
                this.tag5name = mCategories[i].tag5name
                this.tag5value = mCategories[i].tag5value
                this.tag6name = mCategories[i].tag6name
                this.tag6value = mCategories[i].tag6value
                this.tag7name = mCategories[i].tag7name
                this.tag7value = mCategories[i].tag7value
                this.tag8name = mCategories[i].tag8name
                this.tag8value = mCategories[i].tag8value
                this.tag9name = mCategories[i].tag9name
                this.tag9value = mCategories[i].tag9value
                this.tag10name = mCategories[i].tag10name
                this.tag10value = mCategories[i].tag10value
            }
            // The count is filtered by pricebook, pricebook type and customer, and by the tag
            // names and values just copied onto category2.
            category2.productsCount = AppDB.getProductCountWithTags(mContext,
                    pricebookID,
                    pricebookType,
                    customerID,
                    category2)
            // Tag categories are leaves, so they report no subcategories.
            category2.subcategoriesCount = 0
            adapter.add(category2)
        }
        return adapter
    }

    // Spec format: "<enabled flag>;<name>;<tags>", only enabled ("1") specs are added
    private fun addCategoryFromCRMConfig(_category: String) {
        // Trailing empty fields are dropped, e.g. "1;Drinks;TAG1:TAG3:;" gives ["1", "Drinks",
        // "TAG1:TAG3:"], so spec[1] is the name and spec[2] the tag string.
        val spec = _category.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Only the exact text "1" enables a spec, and any other flag skips it silently.
        if (spec[0] == "1") {
            mCategories.add(CategoryHolder(spec[1], spec[2]))
        }
    }

    /**
     * This is an inner class, so each holder keeps a reference to its ProductCategoriesHelper.
     */
    inner class CategoryHolder(
            var name: String,
            var tags: String) {
        var tag1name = ""
        var tag1value = ""
        var tag2name = ""
        var tag2value = ""
        var tag3name = ""
        var tag3value = ""
        var tag4name = ""
        var tag4value = ""
        var tag5name = ""
        var tag5value = ""
        var tag6name = ""
        var tag6value = ""
        var tag7name = ""
        var tag7value = ""
        var tag8name = ""
        var tag8value = ""
        var tag9name = ""
        var tag9value = ""
        var tag10name = ""
        var tag10value = ""

        /**
         * Matching is by substring, and the trailing colon keeps the markers apart: "TAG10:" does
         * not contain "TAG1:", so tags "TAG10:" set only tag10name and tag10value. A matched tag
         * gets its marker as name and "1" as value, while an unmatched one keeps empty strings.
         */
        init {
            if (tags.contains(TAG1_NAME)) {
                tag1name = TAG1_NAME
                tag1value = "1"
            }

            if (tags.contains(TAG2_NAME)) {
                tag2name = TAG2_NAME
                tag2value = "1"
            }

            if (tags.contains(TAG3_NAME)) {
                tag3name = TAG3_NAME
                tag3value = "1"
            }

            if (tags.contains(TAG4_NAME)) {
                tag4name = TAG4_NAME
                tag4value = "1"
            }

            if (tags.contains(TAG5_NAME)) {
                tag5name = TAG5_NAME
                tag5value = "1"
            }

            if (tags.contains(TAG6_NAME)) {
                tag6name = TAG6_NAME
                tag6value = "1"
            }

            if (tags.contains(TAG7_NAME)) {
                tag7name = TAG7_NAME
                tag7value = "1"
            }

            if (tags.contains(TAG8_NAME)) {
                tag8name = TAG8_NAME
                tag8value = "1"
            }

            if (tags.contains(TAG9_NAME)) {
                tag9name = TAG9_NAME
                tag9value = "1"
            }

            if (tags.contains(TAG10_NAME)) {
                tag10name = TAG10_NAME
                tag10value = "1"
            }
        }
    }

    /**
     * The TAGn constants serve both as the markers searched for in spec tag strings and as the tag
     * names passed on to the product count query.
     */
    companion object {
        val TAG1_NAME: String = "TAG1:"
        val TAG2_NAME: String = "TAG2:"
        val TAG3_NAME: String = "TAG3:"
        val TAG4_NAME: String = "TAG4:"
        val TAG5_NAME: String = "TAG5:"
        val TAG6_NAME: String = "TAG6:"
        val TAG7_NAME: String = "TAG7:"
        val TAG8_NAME: String = "TAG8:"
        val TAG9_NAME: String = "TAG9:"
        val TAG10_NAME: String = "TAG10:"

        private var instance: ProductCategoriesHelper? = null

        /**
         * The instance is created on the first call and kept for the life of the process. The
         * context passed on any later call is ignored.
         */
        fun getInstance(context: Context): ProductCategoriesHelper {
            if (instance == null) {
                instance = ProductCategoriesHelper(context)
            }
            return instance!!
        }
    }
}
