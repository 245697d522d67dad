/*
 * Feeds a list with one fixed title row followed by one row per MainTag from the base adapter's
 * items, so every list position equals the item index plus one. getCount, getItem, getView and
 * bindView all apply that shift. getItemViewType separates position 0 from the rest so that a
 * recycled view of one layout is not bound as the other. Tapping a tag row passes its tag name and
 * the clicked view to the listener set through setTagClickListener.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.base.adapter.BaseListAdapter;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTag;

public class CreateTagAdapter extends BaseListAdapter implements Filterable {

    private Context context;
    private TagFilter filter;
    /**
     * Optional; while it is null, taps on tag rows do nothing.
     */
    private ItemChildClickListener<String> tagClickListener;

    public CreateTagAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // The extra slot is the title row at position 0, so with no tags the count is still 1.
        return getItems().size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getTagAt(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = createView(inflater, parent, position);
        } else {
            // A recycled LinearLayout offered for a tag row is not reused; a new tag row is
            // inflated in its place.
            if (position > 0 && convertView instanceof LinearLayout) {
                view = createView(inflater, parent, position);
            } else {
                view = convertView;
            }
        }

        bindView(view, position);

        return view;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent, int position) {
        View view;
        // Both branches attach a ViewHolder wrapping the root view, which bindView reads back
        // through getTag.
        if (position == 0) {
            view = inflater.inflate(R.layout.adapter_home_create_tag_title, parent, false);
            view.setTag(new ViewHolder(view));
        } else {
            view = inflater.inflate(R.layout.adapter_home_create_tag, parent, false);
            view.setTag(new ViewHolder(view));
        }
        return view;
    }

    public void setTagClickListener(ItemChildClickListener<String> tagClickListener) {
        this.tagClickListener = tagClickListener;
    }

    @Override
    public void bindView(View view, final int position) {
        if (position == 0)
            return;

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Requires the root of adapter_home_create_tag to be a TextView, or this cast throws
        // ClassCastException.
        TextView textView = (TextView) viewHolder.view;
        // Position 3 shows the item at index 2, skipping the title row.
        textView.setText(((MainTag) getItems().get(position - 1)).getTagName());
        textView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (tagClickListener != null) {
                                                // Looks the item up again at click time by the
                                                // captured position, rather than keeping the name
                                                // read during binding.
                                                tagClickListener.onItemChildClick(((MainTag) getItems().get(position - 1)).getTagName(), v);
                                            }
                                        }
                                    }

        );
    }

    public MainTag getTagAt(int position) {
        if (position == 0)
            return null;
        return (MainTag) getItems().get(position - 1);
    }

    @Override
    public android.widget.Filter getFilter() {
        // Created on the first request and reused after that.
        if (filter == null) {
            filter = new TagFilter();
        }
        return filter;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the title row and type 1 is any tag row; both values must stay below
        // getViewTypeCount.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private static class ViewHolder {
        View view;

        ViewHolder(View view) {
            this.view = view;
        }
    }

    private class TagFilter extends android.widget.Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

        }
    }
}
