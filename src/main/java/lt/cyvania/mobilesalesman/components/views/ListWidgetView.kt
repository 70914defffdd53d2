/*
 * Shows cursor rows as a list inside a widget frame supplied by BaseWidget, switching between
 * list, no-data and loading views. init inflates the content layout and finds the list and the two
 * status views. setData stores the item type and click listener and hands the content view to
 * BaseWidget. setCursor stores the cursor, builds the adapter through the widgetList getter and
 * watches the cursor so visibility is re-evaluated on every change. The getter builds nothing
 * until both cursor and item type are set, so setData and setCursor may come in either order.
 */
package lt.cyvania.mobilesalesman.components.views

import android.annotation.TargetApi
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.widgets.WidgetCursorAdapter
import lt.cyvania.mobilesalesman.components.widgets.abstracts.BaseWidget
import lt.cyvania.utils.AppLog

class ListWidgetView : BaseWidget {

    private var mWidgetListContentView: View? = null;
    private var mNoDataView: View? = null;
    private var mLoadingDataView: View? = null;

    private var mWidgetItemList: LinearListView? = null;
    private var mWidgetCursorAdapter: WidgetCursorAdapter? = null;
    private var mOnWidgetListItemClick: LinearListView.OnItemClickListener? = null;

    private var mItemCursor: Cursor? = null;

    private var mWidgetItemType: WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE? = null;

    private var mWidgetType: Int = 0;

    /**
     * Initializes new instance and calls superclass constructor
     * @param context - application Context (this)
     */
    constructor(context: Context) : super(context){
        init(context, null, -1);
    }

    /**
     * Initializes new instance and calls superclass constructor
     * @param context - application Context (this)
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, -1);
    }

    /**
     * Initializes new instance and calls superclass constructor
     * @param context - application Context (this)
     */
    @TargetApi(11)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle);
    }

    override fun init(context: Context, attrs: AttributeSet?, defStyle: Int): View {

        super.init(context, attrs, defStyle);

        // Inflated without a parent; the view reaches the widget only when setData passes it to
        // BaseWidget.
        mWidgetListContentView = LayoutInflater.from(context).inflate(R.layout.widget_list_content, null);
        mWidgetItemList = mWidgetListContentView!!.findViewById(R.id.widget_list) as LinearListView;

        mNoDataView = mWidgetListContentView!!.findViewById(R.id.widget_no_data);
        mLoadingDataView = mWidgetListContentView!!.findViewById(R.id.widget_loading_data);

        return mRootView;
    }

    /**
     * Each read builds a new WidgetCursorAdapter over the current cursor and installs it on the
     * list, so the setters read it just for that side effect. Without both cursor and item type it
     * only logs and returns null; setData before setCursor therefore logs twice and builds
     * nothing.
     */
    private val widgetList: LinearListView?
        get() {
            if (mItemCursor != null && mWidgetItemType != null) {

                mWidgetCursorAdapter = WidgetCursorAdapter(context, mItemCursor!!, true, mWidgetItemType!!);

                mWidgetItemList!!.setAdapter(mWidgetCursorAdapter);

                // The listener is optional here: setWidgetItemType reads the getter before the
                // listener is stored, and the read in setOnWidgetListItemClick then rebuilds the
                // adapter with it attached.
                if(mOnWidgetListItemClick!= null){
                    mWidgetItemList!!.setOnItemClickListener(mOnWidgetListItemClick!!);
                }

                return mWidgetItemList;

            } else {
                AppLog.i("NullPointerException: One of the required variables were null. Aborting.");
            }

            return null;
        }

    fun setData(widgetTitle: String, colorARGB: Int, widgetItemType: WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE, onWidgetListItemClick: LinearListView.OnItemClickListener): ListWidgetView {

        setWidgetItemType(widgetItemType);
        setOnWidgetListItemClick(onWidgetListItemClick);

        return super.setData(widgetTitle, colorARGB, mWidgetListContentView) as ListWidgetView;
    }

    fun setCursor(widgetItemCursor: Cursor): ListWidgetView {

        setItemCursor(widgetItemCursor);

        // Read for its side effect of building and installing the adapter; the result is
        // discarded.
        widgetList;

        // The no-argument Handler binds to the calling thread's Looper, so setCursor must run on a
        // thread that has one, normally the UI thread. Each call registers another observer on the
        // cursor it is given.
        mItemCursor!!.registerContentObserver(object: ContentObserver(Handler()){
            override fun deliverSelfNotifications(): Boolean {
                return true
            }

            override fun onChange(selfChange: Boolean) {
                AppLog.d("Cursor data set (content) has been changed");
                showWidgetList();

            }
        });

        showWidgetList();

        return this;
    }


    override fun getWidgetType(): Int {
        return mWidgetType;
    }

    override fun setWidgetType(widgetType: Int) {
        mWidgetType = widgetType;
    }

    /**
     * Override of BaseWidget's isEmpty(). Resolves widget list size and its contents.
     */
    override fun isEmpty(): Boolean {
        // Empty unless the base widget is non-empty, every part exists and both adapter count and
        // laid-out child count are positive; three adapter rows with zero list children still
        // counts as empty.
        return if(!super.isEmpty() && mWidgetItemList != null && mWidgetCursorAdapter != null && mItemCursor != null){
                    !(mWidgetCursorAdapter!!.count > 0 && mWidgetItemList!!.childCount > 0)
                } else {
                    true
                };
    }

    /**
     * Decides which view of this widget should be shown and sets its visibility accordingly.
     */
    private fun showWidgetList(){

        // Hide loading message
        mLoadingDataView!!.setVisibility(View.GONE);

        // Before any adapter is built only the loading view is hidden, so neither the list nor the
        // no-data view is shown.
        if(mWidgetItemList != null && mWidgetCursorAdapter != null){

            // Zero rows in the adapter or zero children in the list both show the no-data view.
            if(mWidgetCursorAdapter!!.count < 1 || mWidgetItemList!!.childCount < 1){
                mNoDataView!!.setVisibility(View.VISIBLE);
                mWidgetItemList!!.setVisibility(View.GONE);
            } else {
                mWidgetItemList!!.setVisibility(View.VISIBLE);
                mNoDataView!!.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the adapter at once when a cursor is already present.
     */
    private fun setWidgetItemType(widgetItemType: WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE){
        mWidgetItemType = widgetItemType;

        widgetList;
    }

    private fun setItemCursor(itemCursor: Cursor){
        mItemCursor = itemCursor;
    }

    private fun setOnWidgetListItemClick(onWidgetListItemClick: LinearListView.OnItemClickListener){
        mOnWidgetListItemClick = onWidgetListItemClick;

        widgetList;
    }

    companion object {
        val TAG = ListWidgetView::class.java.simpleName
    }
}
