/*
 * Renders a list that mixes two row kinds: detail items and section headers. getView picks the
 * kind from each item's type and hands the recycled row to getItemView or getSectionView. Each of
 * these inflates its own layout when there is no row to reuse, caches the child views in a holder
 * stored as the row's tag, and then binds the item's fields. When the small-screen setting in
 * CRMConfig is on, label and value text sizes follow the display orientation that
 * getScreenOrientation works out from the display's width and height. getItemViewType and
 * getViewTypeCount let the list hand back only rows of the matching kind.
 */
package lt.cyvania.mobilesalesman.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import lt.cyvania.mobilesalesman.R;
import lt.cyvania.mobilesalesman.adapters.items.DetailsItem;
import lt.cyvania.mobilesalesman.adapters.sections.DetailsSection;
import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface;
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig;
import lt.cyvania.utils.AppViewGroup;

public class DetailsAdapter extends ArrayAdapter<DetailsItemInterface> {

    /**
     * Caches an item row's child views so a reused row skips the findViewById lookups;
     * valueMargins keeps a copy of the value view's margins as inflated.
     */
    public static class DetailsItemHolder {
        public TextView labelView;
        public TextView valueView;
        public ImageView iconView;
        public ImageButton actionButton;
        public View customView;
        public ViewGroup.MarginLayoutParams valueMargins;
    }
    /**
     * Caches the single label view of a section row.
     */
    public static class DetailsSectionItemHolder {
        private TextView labelView;
    }
    private static final String TAG = "DetailsAdapter";
    private LayoutInflater inflater;
    /**
     * The inflater is created once from the context and shared by both row builders.
     */
    public DetailsAdapter(Context context, int textViewResourceId,
            List<DetailsItemInterface> objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailsItemInterface item = getItem(position);
        // Any type other than the detail item type is drawn as a section, and getSectionView casts
        // the item to DetailsSection.
        if (item.getType() == DetailsItem.Companion.getITEM_TYPE()) {
            return getItemView(convertView, parent, item);
        }
            return getSectionView(convertView, parent, item);
    }
    /**
     * Binds a DetailsItem to a row: holder is filled when the row is newly inflated, otherwise
     * read back from the row's tag.
     */
    public View getItemView(View row, ViewGroup parent, DetailsItemInterface items) {
        DetailsItemHolder holder = null;
        DetailsItem item = (DetailsItem) items;
        if (row == null) {
            row = inflater.inflate(R.layout.list_item_details, parent, false);
            TextView tlabel = (TextView) row.findViewById(R.id.text_label);
            TextView tValue = (TextView) row.findViewById(R.id.text_value);
            ImageView iIcon = (ImageView) row.findViewById(R.id.image_icon);
            ImageButton bitem = (ImageButton) row.findViewById(R.id.button_action);
            View customView = row.findViewById(R.id.custom_view);
            holder = new DetailsItemHolder();
            holder.labelView = tlabel;
            holder.valueView = tValue;
            holder.iconView = iIcon;
            holder.actionButton = bitem;
            holder.customView = customView;
            // The margins are copied rather than referenced, because the value-only branch below
            // zeroes the live margins. A row first used for a value-only item and later reused for
            // a labelled item gets its original margins back from this copy.
            holder.valueMargins = new ViewGroup.MarginLayoutParams(
                    (ViewGroup.MarginLayoutParams) tValue.getLayoutParams());

            row.setTag(holder);
        }
        if (holder == null) {
            holder = (DetailsItemHolder) row.getTag();
        }
        // The label is parsed as HTML and shown; a null label hides the view.
        if ((item.getLabel() != null) && (row != null)) {
            holder.labelView.setVisibility(View.VISIBLE);
            holder.labelView.setText(Html.fromHtml(item.getLabel()));
        } else {
            holder.labelView.setVisibility(View.GONE);
        }
        // With both label and value the value keeps its inflated margins; with only a value the
        // margins drop to zero; a null value hides the view.
        if ((item.getValue() != null) && (item.getLabel() != null)
                && (row != null)) {
            holder.valueView.setVisibility(View.VISIBLE);
            holder.valueView.setText(Html.fromHtml(item.getValue()));
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) holder.valueView
                    .getLayoutParams();
            layout.setMargins(holder.valueMargins.leftMargin, holder.valueMargins.topMargin,
                    holder.valueMargins.rightMargin, holder.valueMargins.bottomMargin);
            holder.valueView.setLayoutParams(layout);
        } else if ((item.getValue() != null) 
                && (item.getLabel() == null) && (row != null)) {
            holder.valueView.setVisibility(View.VISIBLE);
            holder.valueView.setText(Html.fromHtml(item.getValue()));
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) holder.valueView
                    .getLayoutParams();
            layout.setMargins(0, 0, 0, 0);
            holder.valueView.setLayoutParams(layout);
        } else {
            holder.valueView.setVisibility(View.GONE);
        }


        // Only a positive icon id is treated as a resource to show; zero or below hides the icon.
        if ((item.getIcon() > 0) && (row != null)) {
            holder.iconView.setImageResource(item.getIcon());
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        // The action button is shown and gets the item's click listener only when the item has a
        // positive image id.
        if ((item.getImage() > 0) && (row != null)) {
            holder.actionButton.setImageResource(item.getImage());
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setOnClickListener(item.getOnClick());
        } else {
            holder.actionButton.setVisibility(View.GONE);
        }
        if (item.getCustomView() != null) {
            // The placeholder is swapped for the item's own view only when the item supplies one.
            AppViewGroup.INSTANCE.replaceView(holder.customView, item.getCustomView());
        }
        // 16 in landscape and 12 in portrait; a square display keeps whatever size the views
        // already have.
        if (CRMConfig.Companion.getInstance(getContext()).isEnableSmallScreenView()) {
            int screen = getScreenOrientation();
            if (screen == Configuration.ORIENTATION_LANDSCAPE) {
                holder.labelView.setTextSize(16);
                holder.valueView.setTextSize(16);
            } else if (screen == Configuration.ORIENTATION_PORTRAIT) {
                holder.labelView.setTextSize(12);
                holder.valueView.setTextSize(12);
            }
        }

        return row;
    }
    /**
     * Binds a DetailsSection header, reusing the row and its tagged holder the same way as
     * getItemView.
     */
    public View getSectionView(View row, ViewGroup parent, DetailsItemInterface items) {
        DetailsSectionItemHolder holder = null;
        DetailsSection item = (DetailsSection) items;
        if (row == null) {
            row = inflater.inflate(R.layout.list_section_details, parent, false);
            TextView tlabel = (TextView) row.findViewById(R.id.text_label);
            holder = new DetailsSectionItemHolder();
            holder.labelView = tlabel;
            row.setTag(holder);
        }
        if (holder == null) {
            holder = (DetailsSectionItemHolder) row.getTag();
        }
        if (CRMConfig.Companion.getInstance(getContext()).isEnableSmallScreenView()) {
            int screen = getScreenOrientation();
            if (screen == Configuration.ORIENTATION_LANDSCAPE) {
                holder.labelView.setTextSize(16);
            } else if (screen == Configuration.ORIENTATION_PORTRAIT) {
                holder.labelView.setTextSize(12);
            }
        }
        // The section label is set as plain text, unlike item rows, which parse HTML.
        holder.labelView.setText(item.getLabel());
        return row;
    }
    /**
     * Compares the display's width and height instead of reading the configuration: for example
     * 720×1280 gives portrait, 1280×720 landscape, and equal sides give square.
     */
    public int getScreenOrientation() {
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        Display getOrient = getWindowManager().getDefaultDisplay();
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else { 
            if (getOrient.getWidth() < getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else { 
                 orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }
    public WindowManager getWindowManager() {
        // Needs the adapter's context to be an Activity; any other Context makes this cast throw
        // ClassCastException.
        return ((Activity) getContext()).getWindowManager();
    }
    @Override
    public int getItemViewType(int position) {
        // The list reuses a row only for positions of the same type, which keeps the holder casts
        // in both row builders consistent.
        return getItem(position).getType();
    }
    @Override
    public boolean isEnabled(int position) {
        // Each item decides whether its row can be selected or clicked.
        return getItem(position).isEnabled();
    }
    @Override
    public int getViewTypeCount() {
        // One for detail item rows and one for section rows.
        return 2;
    }
}
