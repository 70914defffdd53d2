/*
 * Models an inventory tree of named subcategories, each holding item id/name pairs, with counts
 * kept as strings for display. Each level's count is fixed when that level is constructed, but
 * getAllInventoryItemsCount sums the current item lists on every call, so subcategories of 3 and 4
 * items give counts "2" and a total of "7".
 */
package lt.cyvania.mobilesalesman.components.treeview

class InventoryItems(
    var name: String?,
    subCategoryList: ArrayList<SubCategory>
) {
    class SubCategory(
        val subCatName: String,
        itemListArray: ArrayList<ItemList>
    ) {
        class ItemList(val itemId: String, val itemName: String)

        val itemListArray: ArrayList<ItemList>
        val subCatCounts: String

        init {
            this.itemListArray = itemListArray
            subCatCounts = itemListArray.size.toString()
        }
    }

    val subCategoryList: ArrayList<SubCategory>
    val counts: String

    init {
        this.subCategoryList = subCategoryList
        counts = subCategoryList.size.toString()
    }

    fun getAllInventoryItemsCount(): String {
        var count = 0
        for (x in subCategoryList.indices) {
            count += subCategoryList[x].itemListArray.size
        }
        return count.toString()
    }
}
