/*
 * Feeds a list of condition names where at most one name is highlighted. The constructor takes the
 * initial choice, selectView moves it by position and makes the list redraw, and getView paints
 * each row from the array. Icons are looked up by the row's position, for example row 5 uses the
 * mipmap named ic_icon_5, so the array order must match the icon numbering. The selection is kept
 * by value, so duplicate names in the array would all be highlighted.
 */
package pl.elnobex.meteo.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.elnobex.meteo.R;

/**
 * One row per weather condition with its icon and name. The chosen row has a grey background.
 */
public class ConditionAdapter extends BaseAdapter {

    private String[] conditions;
    private String selected;

    /**
     * selected is the condition chosen at the start, or null for none.
     */
    public ConditionAdapter (String[] conditions, String selected) {
        this.conditions = conditions;
        this.selected = selected;
    }

    public void selectView (int position) {
        // An out-of-range position throws ArrayIndexOutOfBoundsException before anything changes.
        selected = conditions[position];
        notifyDataSetChanged();
    }

    @Override
    public int getCount () {
        return conditions.length;
    }

    @Override
    public Object getItem (int position) {
        return conditions[position];
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Rows are recycled, so the icon, text and background are all set again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_condition, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.imageViewIcon)).setImageResource(context.getResources().getIdentifier("ic_icon_" + position, "mipmap", context.getPackageName()));
        ((TextView) convertView.findViewById(R.id.textViewName)).setText(conditions[position]);
        // Colour 0 is fully transparent and clears the grey left on a recycled row; a null
        // selection matches no row.
        convertView.setBackgroundColor(conditions[position].equals(selected) ? context.getResources().getColor(R.color.bg_light_gray) : 0);
        return convertView;
    }
}
