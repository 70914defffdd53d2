package lt.cyvania.mobilesalesman.classes.interfaces

import android.app.Fragment

/**
 * Fragment navigation in the host activity's content frame.
 */
interface FragmentManagerNavigationInterface {

    fun switchContent(fragment: Fragment)

    fun toPreviousFragment()

    fun toNextFragment()

    fun toTopFragment()
}
