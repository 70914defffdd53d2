/*
 * Adapter that fills each list row with a stat item's title and percentage change. getView looks
 * up the item and passes it to getItemView, which inflates the row layout once, caches its three
 * child views in a holder stored as the view's tag, and then sets text, visibility and an arrow
 * icon. Because Android hands back recycled rows, every field is set or hidden on every call.
 */
package lt.cyvania.mobilesalesman.adapters.widgets;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lt.cyvania.mobilesalesman.R;
import lt.cyvania.mobilesalesman.adapters.items.WidgetStatItem;
import lt.cyvania.utils.AppString;

public class WidgetStatsResumeAdapter extends ArrayAdapter<WidgetStatItem> {

    private static final String TAG = WidgetStatsResumeAdapter.class.getSimpleName();

    /**
     * Built once from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater inflater;

    public WidgetStatsResumeAdapter(Context context, int resource, List<WidgetStatItem> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent, getItem(position));
    }

    public View getItemView(int position, View convertView, ViewGroup parent, WidgetStatItem item) {
        // Stays null when a recycled view arrives, which is how the code below tells a fresh row
        // from a reused one.
        WidgetStatItemHolder holder = null;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.widget_list_item_advanced, parent, false);

            holder = new WidgetStatItemHolder();
            holder.title = (TextView)convertView.findViewById(R.id.text_title);
            holder.deltaValue = (TextView)convertView.findViewById(R.id.text_value);
            holder.deltaImage = (ImageView)convertView.findViewById(R.id.image_icon);
            convertView.setTag(holder);
        }

        // Only a recycled convertView reaches this, and its tag was set when it was first inflated
        // here, so the cast holds.
        if(holder == null) {
            holder = (WidgetStatItemHolder) convertView.getTag();
        }

        // Both branches set visibility, since a recycled row may still be hidden or showing text
        // from an earlier item.
        if(item.getStatTitle() != null){
            holder.title.setVisibility(TextView.VISIBLE);
            holder.title.setText(Html.fromHtml(item.getStatTitle()));
        }else{
            holder.title.setVisibility(TextView.GONE);
        }

        if(!AppString.INSTANCE.isEmpty(item.getStatDelta())){
            holder.deltaValue.setVisibility(TextView.VISIBLE);
            holder.deltaImage.setVisibility(TextView.VISIBLE);
            // The delta is shown as given with a percent sign appended, so "+3.5" is displayed as
            // "+3.5%".
            holder.deltaValue.setText(Html.fromHtml(item.getStatDelta() + "%"));

            // These three checks are not exclusive, and the last one that matches decides the
            // icon. Trace "10": it contains "0", so the unchanged arrow is set. Then it parses as
            // 10 > 0, so the increase arrow replaces it. Trace "-5": the first two checks fail and
            // the third sets the decrease arrow.
            if(item.getStatDelta().contains("0") || Double.parseDouble(item.getStatDelta()) == 0) {
                holder.deltaImage.setImageResource(getContext().getResources().getIdentifier("ic_arrow_unchanged", "drawable", getContext().getPackageName()));
            }

            if(item.getStatDelta().contains("+") || Double.parseDouble(item.getStatDelta()) > 0) {
                holder.deltaImage.setImageResource(getContext().getResources().getIdentifier("ic_arrow_increase", "drawable", getContext().getPackageName()));
            }

            if(item.getStatDelta().contains("-") || Double.parseDouble(item.getStatDelta()) < 0) {
                holder.deltaImage.setImageResource(getContext().getResources().getIdentifier("ic_arrow_decrease", "drawable", getContext().getPackageName()));
            }
        }else{
            holder.deltaValue.setVisibility(TextView.GONE);
            holder.deltaImage.setVisibility(TextView.GONE);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row counts as enabled, whatever item it shows.
        return true;
    }

    private static class WidgetStatItemHolder{
        public TextView title;
        public TextView deltaValue;
        public ImageView deltaImage;
    }
}
