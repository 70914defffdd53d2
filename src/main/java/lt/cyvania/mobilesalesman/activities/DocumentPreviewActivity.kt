/*
 * Shows a tabbed document preview. onCreate attaches a DocumentsTabAdapter, built from the base
 * context and fragment manager, to the ViewPager, then binds the PagerSlidingTabStrip to that
 * pager and styles its tabs and indicator. The options menu has two items: cancel finishes the
 * activity, and save only shows a short toast.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.astuetz.PagerSlidingTabStrip

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.DocumentsTabAdapter

class DocumentPreviewActivity : Activity() {

    private var mPager: ViewPager? = null
    private var mTitlesTab: PagerSlidingTabStrip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_preview)

        mTitlesTab = findViewById<PagerSlidingTabStrip>(R.id.tabs) as PagerSlidingTabStrip

        mPager = findViewById<ViewPager>(R.id.pager) as ViewPager
        val adapter = DocumentsTabAdapter(baseContext, fragmentManager)
        mPager!!.adapter = adapter
        // The strip takes its tabs from the pager's adapter, so the adapter has to be set on the
        // pager before this call.
        mTitlesTab!!.setViewPager(mPager!!)

        mTitlesTab!!.setTabBackground(R.drawable.tab_background_selector)
        mTitlesTab!!.setIndicatorColor(baseContext.resources.getColor(R.color.main_theme_mobilesalesman))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.save_cancel_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_cancel -> finish()
            R.id.menu_save -> Toast.makeText(baseContext, "Save", Toast.LENGTH_SHORT).show()
        }
        // Both menu branches fall through to the superclass result rather than returning true
        // themselves.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TAG: String = "DocumentPreviewActivity"
    }
}
