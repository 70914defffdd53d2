/*
 * Builds three fixed items once, when the object is first used.
 */
package lt.cyvania.mobilesalesman.dummy

/**
 * Placeholder content for ItemListFragment (master/detail template code).
 */
object DummyContent {

    val ITEMS: MutableList<DummyItem> = ArrayList()

    init {
        for (i in 1..3) {
            // For i = 2 this adds id "2" with content "Item 2".
            ITEMS.add(DummyItem(i.toString(), "Item $i"))
        }
    }

    class DummyItem(val id: String, val content: String) {
        override fun toString(): String = content
    }
}
