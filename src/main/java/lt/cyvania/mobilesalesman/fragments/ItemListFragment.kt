package lt.cyvania.mobilesalesman.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import lt.cyvania.mobilesalesman.dummy.DummyContent

/** A list fragment displaying the [DummyContent] items.
 * Activities containing this fragment MUST implement the [Callbacks]
 * interface.
 */
class ItemListFragment : ListFragment() {

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private var mCallbacks: Callbacks = sDummyCallbacks

    /**
     * The current activated item position.
     */
    private var mActivatedPosition = ListView.INVALID_POSITION

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        fun onItemSelected(id: String)
    }

    /**
     * The adapter is backed by DummyContent.ITEMS, so a list position is also an index into that
     * list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activated layout highlights the row that setItemChecked marks.
        listAdapter = ArrayAdapter(
                activity,
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                DummyContent.ITEMS)
    }

    /**
     * Restored here rather than in onCreate because listView must already exist.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION))
        }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        // Activities containing this fragment must implement its callbacks.
        if (activity !is Callbacks) {
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }

        mCallbacks = activity
    }

    override fun onDetach() {
        super.onDetach()

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks
    }

    /**
     * Valid only while the adapter is still backed by DummyContent.ITEMS.
     */
    override fun onListItemClick(listView: ListView?, view: View?, position: Int, id: Long) {
        super.onListItemClick(listView, view, position, id)

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(DummyContent.ITEMS[position].id)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Nothing is written when no row is activated. The containsKey check on restore then skips
        // setActivatedPosition.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState!!.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition)
        }
    }

    private fun setActivatedPosition(position: Int) {
        if (position == ListView.INVALID_POSITION) {
            // Unchecks the previously stored position. This must run before mActivatedPosition is
            // overwritten below.
            listView.setItemChecked(mActivatedPosition, false)
        } else {
            listView.setItemChecked(position, true)
        }

        mActivatedPosition = position
    }

    companion object {
        /**
         * The serialization (saved instance state) Bundle key representing the
         * activated item position.
         */
        private var STATE_ACTIVATED_POSITION = "activated_position"
        private val sDummyCallbacks: Callbacks = object : Callbacks {
            override fun onItemSelected(id: String) {
            }
        }
    }

}
