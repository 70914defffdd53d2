/*
 * Inflates a single fixed layout; the fragment holds no state and no behaviour.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import lt.cyvania.mobilesalesman.R

/**
 * The second addition tab of DocumentPreviewActivity (DocumentsTabAdapter).
 */
class AdditionalTwoTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each call builds a new view; false leaves attaching it to the framework.
        return inflater.inflate(R.layout.fragment_additional_tab_two, container, false)
    }
}
