/*
 * Backs a list of image rows from a list of drawable names. Callers replace the names with
 * clearAll and then addAll, and each change refreshes the list. Each row looks up its drawable by
 * name in the app's resources when it is shown.
 */
package it.priritor.cregrest;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Rows of the side menu: each shows the drawable named by its entry (a theme or sticker thumbnail).
 */
public class SideMenuAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> names = new ArrayList<String>();

    public SideMenuAdapter(Context c) {
        context = c;
    }

    public void clearAll() {
        names.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the names already held, so showing a different menu needs clearAll first.
     */
    public void addAll(ArrayList<String> drawableNames) {
        names.addAll(drawableNames);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is one this adapter built, so the cast holds; only new rows get sized and
        // padded.
        ImageView thumbnail = (ImageView) convertView;
        if (thumbnail == null) {
            // Rows are 96 dp tall: at density 2 that is 192 px, with 24 px of padding on each
            // side.
            int size = (int) (96 * context.getResources().getDisplayMetrics().density);
            thumbnail = new ImageView(context);
            thumbnail.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setPadding(size / 8, size / 8, size / 8, size / 8);
        }
        thumbnail.setImageResource(context.getResources().getIdentifier(
                names.get(position), "drawable", context.getPackageName()));
        return thumbnail;
    }
}
