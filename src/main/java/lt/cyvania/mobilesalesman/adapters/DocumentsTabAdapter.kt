/*
 * Feeds a view pager with three document tabs, a contract and two additions, creating a new
 * fragment each time the pager asks for a page. The page count and titles both come from mTitles,
 * so its order must match the tab position constants.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.support.v13.app.FragmentStatePagerAdapter

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.fragments.AdditionalOneTabFragment
import lt.cyvania.mobilesalesman.fragments.AdditionalTwoTabFragment
import lt.cyvania.mobilesalesman.fragments.ContractTabFragment

class DocumentsTabAdapter(private val mContext: Context, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {


    companion object {
        private val CONTRACT_TAB = 0
        private var ADDITION_ONE_TAB = 1
        private var ADDITION_TWO_TAB = 2

        /**
         * Index order is page order: 0 contract, 1 first addition, 2 second addition.
         */
        private val mTitles = intArrayOf(
                R.string.contract,
                R.string.addition_one,
                R.string.addition_two
        )
    }

    /**
     * Any position other than 1 or 2 falls back to the contract fragment.
     */
    override fun getItem(position: Int): Fragment {
        if (position == CONTRACT_TAB) {
            return ContractTabFragment()
        } else if (position == ADDITION_ONE_TAB) {
            return AdditionalOneTabFragment()
        } else if (position == ADDITION_TWO_TAB) {
            return AdditionalTwoTabFragment()
        } else {
            return ContractTabFragment()
        }
    }


    override fun getCount(): Int {
        return mTitles.size
    }

    /**
     * A position outside 0..2 would throw ArrayIndexOutOfBoundsException; the pager only asks for
     * positions below getCount.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return mContext.getString(mTitles[position])
    }
}
