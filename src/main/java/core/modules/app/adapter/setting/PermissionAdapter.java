/*
 * Shows PermissionItem rows in a RecyclerView and sends a tap on an ungranted row to the hosting
 * SystemAuthActivity, along with the row's position. setItems keeps the list it is given, so
 * getItems returns that same list.
 */
package core.modules.app.adapter.setting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.setting.SystemAuthActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission groups with their state. Tapping a group that is not held asks for it; row i is
 * permission group i of SystemAuthActivity.
 */
public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.Holder> {
    private final Context context;
    private List<PermissionItem> items = new ArrayList<>();

    public PermissionAdapter(Context context) {
        this.context = context;
    }

    public List<PermissionItem> getItems() {
        return items;
    }

    public void setItems(List<PermissionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.adapter_permission_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // Recycled rows keep their old layout params, so the margin is set on every row: 12 dp for
        // the first, such as 36 px at density 3, and 0 for the rest.
        PermissionItem item = items.get(position);
        ((ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams()).topMargin =
                item.isFirst() ? (int) (12 * context.getResources().getDisplayMetrics().density) : 0;
        holder.title.setText(item.getTitle());
        holder.state.setText(item.isGranted() ? R.string.permission_granted : R.string.permission_to_grant);
        holder.state.setEnabled(!item.isGranted());
        // Granted rows get a null listener, so a recycled holder never keeps the click of its
        // previous row. The position is read at click time, and the context must be a
        // SystemAuthActivity or the cast throws.
        holder.itemView.setOnClickListener(item.isGranted() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SystemAuthActivity) context).requestPermissionGroup(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.adapter_title);
            state = itemView.findViewById(R.id.adapter_tip);
        }
    }
}
