/*
 * Shows a searchable product list for a pricebook and category, backed by one cursor loader whose
 * query is built from the fragment's current category, search text, pricebook id and type,
 * customer id and order id. The search watcher, the category and pricebook setters, and onResume
 * all go through updateListView, which restarts the loader so that a new ProductsCursorLoader
 * picks up the current field values. onLoadFinished then swaps the result into the adapter. A
 * customer id in the activity's intent extras selects the edit adapter, and the
 * merchandizing-first setting changes what a tap and a long press do. A barcode scan result is
 * written into the search field, which runs a new search.
 */
package lt.cyvania.mobilesalesman.fragments;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import lt.cyvania.mobilesalesman.R;
import lt.cyvania.mobilesalesman.activities.ProductsActivity;
import lt.cyvania.mobilesalesman.adapters.ProductsAdapter;
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment;
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface;
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory;
import lt.cyvania.mobilesalesman.data.models.PricebookProductView;
import lt.cyvania.mobilesalesman.loaders.ProductsCursorLoader;
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig;
import lt.cyvania.mobilesalesman.system.configurations.Globals;
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig;
import lt.cyvania.utils.AppLog;

public class ProductListFragment extends BaseFragment implements PaneFragmentInterface, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of the single loader. onCreateLoader, onLoadFinished and onLoaderReset switch on it.
     */
    private static final int CURSOR_LOADER_PRODUCTS = 56658;

    /**
     * Default pane type; the constructor always replaces it.
     */
    public int type = PaneSizerConfig.Companion.getHALF_PANE_TYPE();

    private String searchQuery = "";

    private ProductsAdapter mAdapter;

    private ListView vList;
    private View vNoData;
    private EditText vSearchField;
    private ImageButton vClearSearchButton;
    private ImageButton vScanBarcodeButton;

    /**
     * Static, so it is shared by every instance. It holds the last scan result and is reset to ""
     * when a scan is cancelled.
     */
    public static String smScannedBarcode = "";

    public ListView getVList(){
        return vList;
    }

    private MSMProductCategory category;
    private Long pricebookID;

    protected String customerID;
    protected String orderID;

    private int pricebookType;

    /**
     * Picks the pane width from config: full pane when the small screen view is enabled, otherwise
     * three quarters.
     */
    public ProductListFragment() {
        if(CRMConfig.Companion.getInstance(getActivity()).isEnableSmallScreenView()){
            type = PaneSizerConfig.Companion.getFULL_PANE_TYPE();
        }else{
            type = PaneSizerConfig.Companion.getTHREE_QUARTERS_PANE_TYPE();
        }
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate, find views
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);
        vNoData = view.findViewById(R.id.no_data_products);

        // The fragment must have been given an arguments bundle. Each id keeps its previous value
        // (null at first) when its key is absent.
        if(getArguments().containsKey(Globals.INSTANCE.getKEY_PRICEBOOK_ID())){
            pricebookID = getArguments().getLong(Globals.INSTANCE.getKEY_PRICEBOOK_ID());
        }
        if(getArguments().containsKey(Globals.INSTANCE.getKEY_CUSTOMER_ID())){
            customerID = getArguments().getString(Globals.INSTANCE.getKEY_CUSTOMER_ID());
        }

        if(getArguments().containsKey(Globals.INSTANCE.getKEY_ORDER_ID())){
            orderID = getArguments().getString(Globals.INSTANCE.getKEY_ORDER_ID());
        }

        // The list starts at the top-level category with path "TOP:" until setCategory replaces
        // it.
        category = new MSMProductCategory();
        category.setTitle(getResources().getString(R.string.ui_top_category_name));
        category.setPath("TOP:");
        vList = view.findViewById(R.id.list_products);

        vSearchField = view.findViewById(R.id.input_search_product);
        vSearchField.addTextChangedListener(searchWatcher);
        vClearSearchButton = view.findViewById(R.id.button_clear_search);
        vClearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires searchWatcher, which stores the empty query and reloads
                // the full list.
                vSearchField.setText("");
                vSearchField.requestFocus();
            }
        });
        vScanBarcodeButton = view.findViewById(R.id.button_scan_barcode);
        vScanBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivityForResult throws when no app handles the SCAN action; the catch
                // shows a toast instead. Request code 0 is matched in onActivityResult.
                try {
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SAVE_HISTORY", false);
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    Toast.makeText(getActivity().getBaseContext(), "BARCODE Scan app ZXING must be installed!", Toast.LENGTH_LONG).show();
                }
            }
        });
        //Merchandisher mode Detection
        Bundle activityExtras = getActivity().getIntent().getExtras();
        // Edit mode is chosen from the activity's intent extras. The customer and order ids passed
        // to the adapter come from the fragment arguments read above and may be null.
        if(activityExtras != null && activityExtras.containsKey(Globals.INSTANCE.getKEY_CUSTOMER_ID())){
            productMode = ProductsActivity.ProductsMode.INSTANCE.getEDIT();
            mAdapter = new ProductsAdapter(getActivity(), null, productMode, customerID,orderID, this);

        }else{
            productMode = ProductsActivity.ProductsMode.INSTANCE.getVIEW();
            mAdapter = new ProductsAdapter(getActivity(), null, productMode);
        }
        vList.setAdapter(mAdapter);

        vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.clearSelections();
                // When merchandizing-first is off, a tap opens product details. When it is on, a
                // tap records a compliance check, and details move to the long press.
                if(!CRMConfig.Companion.getInstance(getActivity()).isMerchandizingFirst()){
                    Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                    // Guards against a missing row or a cursor already past its last row before a
                    // product is built from it.
                    if(cursor!=null && !cursor.isAfterLast()) {
                        PricebookProductView view_product;
                        view_product = PricebookProductView.Companion.newInstance(cursor);
                        ((ProductsActivity) getActivity()).showProductDetails(view_product.getProductId(), position);
                    }
                }else {
                    // The row is marked only when checkMerchandisingProgress returns false. The
                    // row's holder is set to checked and not compliant, and its buttons are
                    // refreshed right away, while the reload runs in the background.
                    if(!((ProductsActivity) getActivity()).checkMerchandisingProgress()){
                        PricebookProductView.Companion.newInstance((Cursor) parent.getItemAtPosition(position));
                        ProductsAdapter.ProductEditItemHolder myViewHolder = (ProductsAdapter.ProductEditItemHolder) view.getTag();
                        updateListView();
                        myViewHolder.setDoesProductComply(false);
                        myViewHolder.setWasProductChecked(true);
                        ProductsAdapter.Companion.changeButtonStates(myViewHolder);
                    }
                }
            }
        });
        vList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state clears the adapter selections and closes the
                // merchandising groups and questionnaire in the activity.
                mAdapter.clearSelections();
                 //Hide groups and remove questionnaires when the list is scrolled
                    ((ProductsActivity)getActivity()).hideMerchandisingGroups();
                    ((ProductsActivity)getActivity()).removeMerchandisingQuestionnaire();
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        // The long-press listener is registered only in merchandizing-first mode. Returning true
        // consumes the event, so a click does not also fire.
        if(CRMConfig.Companion.getInstance(getActivity()).isMerchandizingFirst()) {
            //Product long press listener
            vList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    PricebookProductView view_product;
                    view_product = PricebookProductView.Companion.newInstance((Cursor) parent.getItemAtPosition(position));
                    if(view_product != null)
                        ((ProductsActivity) getActivity()).showProductDetails(view_product.getProductId(), position);
                    return true;
                }
            });
        }

        // productMode is reassigned here from the arguments and only drives the header. The
        // adapter mode above came from the intent extras, so the two can differ.
        Bundle args=getArguments();
        //product mode for header and merchandising questionnaire visibility
        if(args.containsKey(Globals.INSTANCE.getKEY_PRODUCT_MODE())){
            productMode = getArguments().getInt(Globals.INSTANCE.getKEY_PRODUCT_MODE());
        }else{
            // -1 matches neither mode, so the layout's default header stays.
            productMode = -1; //undefined
        }
        //set list header view according to edit/view mode
        if(productMode == ProductsActivity.ProductsMode.INSTANCE.getEDIT()){
            // In edit mode the default header is removed and the merchandising header is inserted
            // at index 1. This relies on the root view being a LinearLayout.
            View headerView = view.findViewById(R.id.list_header_products);
            ((LinearLayout) view).removeView(headerView);
            ((LinearLayout) view).addView(getActivity().getLayoutInflater().inflate(R.layout.list_header_product_merchindising, null), 1);
        }else if(productMode == ProductsActivity.ProductsMode.INSTANCE.getVIEW()){
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                smScannedBarcode = intent.getStringExtra("SCAN_RESULT");
                // Setting the text fires searchWatcher, which stores the barcode as the query and
                // reloads the list.
                vSearchField.setText(smScannedBarcode);

            }else if (resultCode == android.app.Activity.RESULT_CANCELED) {
                smScannedBarcode = "";
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // destroy all the views, so we can avoid memory leaks
        vList = null;
        vNoData = null;
        vSearchField = null;
        vClearSearchButton = null;
        vScanBarcodeButton = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        // If the restored text equals searchQuery, the watcher does nothing, so the list is
        // reloaded explicitly on the next line.
        vSearchField.setText(searchQuery);
        updateListView();
    }


    public void setSearchQuery(String query) {
        // searchQuery is stored before setText, so the watcher sees equal text and skips its own
        // reload. As a result the list loads once, not twice.
        searchQuery = query;
        vSearchField.setText(searchQuery);
        updateListView();
    }

    public void setCategory(MSMProductCategory aCategory) {
        category = aCategory;
        if(vList==null){
            vList = getView().findViewById(R.id.list_products);
        }
        vList.clearChoices();
        vList.clearFocus();
        updateListView();
    }

	 /**
     * Sets the pricebook and reloads the list view
     */
    public void setPricebook(Long aNewID, int aPricebookType) {
        pricebookID = aNewID;
        pricebookType = aPricebookType;
        if(vList==null){
            vList = getView().findViewById(R.id.list_products);
        }
        vList.clearChoices();
        vList.clearFocus();
        updateListView();
    }

    public void updateListView(){
        // On the first call no loader exists, so initLoader creates one. Later calls use
        // restartLoader, which discards the old loader and calls onCreateLoader again, so the new
        // loader captures the current category, query and pricebook.
        Loader<Cursor> loader = getLoaderManager().getLoader(CURSOR_LOADER_PRODUCTS);
        if (loader != null) {
            try {
                getLoaderManager().restartLoader(CURSOR_LOADER_PRODUCTS, null, this);
            } catch (Exception e) {
                AppLog.INSTANCE.e("updateListView restartLoader exception -> " + e);
            }
        } else {
            try {
                getLoaderManager().initLoader(CURSOR_LOADER_PRODUCTS, null, this);
            } catch (Exception e) {
                AppLog.INSTANCE.e("updateListView initLoader exception -> " + e);
            }
        }
        // Redraws with the current cursor; the new rows arrive later in onLoadFinished.
        mAdapter.notifyDataSetChanged();
    }

    public void updateQuantityOfListItem(Long productID, String quantity, String note){
        // Updates the adapter's quantity and note for that product without reloading the cursor.
        mAdapter.updateProductQuantities(productID, quantity, note);
    }

    protected int productMode;
    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int aType) {
        type = aType;
    }

    /**
     * This is a {@link TextWatcher} which will update the search everytime the user presses a button
     * It not smart enough yet to delay or anything, it just simply
     * requeries the query.
     */
    public TextWatcher searchWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.INSTANCE.d("DEBUG: the current query is: "+s);
            // Reloads only when the text differs from the stored query, which skips text set by
            // code that already matches it.
            if(!s.toString().equals(searchQuery)){
                searchQuery = s.toString();
                updateListView();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // At the start of a load the no-data view is hidden.
        showProgress(true);
        Loader<Cursor> myLoader;
        switch (arg0) {
            case CURSOR_LOADER_PRODUCTS: {
                // The loader copies the field values when it is created. That is why every change
                // must go through updateListView's restartLoader.
                return new ProductsCursorLoader(getActivity().getBaseContext(), category, searchQuery, pricebookID, pricebookType, customerID, orderID);
            }
            default: {
                // Unknown ids get no loader.
                myLoader = null;
                break;
            }
        }
        return myLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> aLoader, Cursor aCursor) {
        Cursor cursor;
        switch (aLoader.getId()) {
            case CURSOR_LOADER_PRODUCTS: {
                if (mAdapter != null) {
                    cursor = aCursor;
                    DatabaseUtils.dumpCursorToString(cursor);
                    // The adapter now shows the new rows.
                    mAdapter.swapCursor(cursor);
                }
                break;
            }
        }
        // Once the load ends, the no-data view is shown when the adapter is empty. For example, a
        // search matching 0 products gives a count of 0, which is below 1, so the view becomes
        // VISIBLE.
        showProgress(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> aLoader) {
        switch (aLoader.getId()) {
            case CURSOR_LOADER_PRODUCTS:
                if (mAdapter != null) {
                    // Clearing the cursor stops the adapter from using a cursor the loader is
                    // releasing.
                    mAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * No spinner is involved; this only toggles the no-data view. The null checks cover calls that
     * arrive after onDestroyView has cleared the views.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if(vList!=null && vNoData!=null)
                    vNoData.setVisibility(View.GONE);
            }
            if (!show) {
                if(vList!=null && vNoData!=null) {
                    if(mAdapter.getCount()<1)
                        vNoData.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            AppLog.INSTANCE.e(e);
        }
    }
}
