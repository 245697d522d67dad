/*
 * Lets the user pick which tag one widget shows. The list holds every tag, with a synthetic "#所有"
 * entry placed first. Tapping a row writes the choice into that widget's WidgetConfig row,
 * broadcasts widget.Action.TAG.CHANGED with the widget id to CustomAppWidgetProvider, and closes.
 * The all-tags entry is stored as an empty string, the same value the settings screen saves and
 * updateWidget maps back to "#所有".
 */
package layout;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.statusbar.util.StatusBarUtils;
import com.nortator.base.activity.BaseActivity;
import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.adapter.BaseViewHolder;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.database.index.WidgetConfig;

import java.util.List;

/**
 * 标题选择模式活动,修改插件中的选择哪个标签的数据
 */
public class CustomWidgetSelectTagActivity extends BaseActivity {
    /**
     * Read from the launching intent (0 if absent); selects which config row a tap edits.
     */
    private int widgetId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId=getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
        setContentView(R.layout.activity_widget_tag_select);
        StatusBarUtils.setColor(this, Color.TRANSPARENT);
        RecyclerView tagRecycler= findViewById(R.id.base_recycler);
        TagAdapter tagAdapter=new TagAdapter(this);
        // The returned list must accept insertion, since the pseudo-tag is added at index 0.
        List<MainTag> list= TaskRepository.getInstance().getAllTags();
        // Stands for no filter; only its name is set.
        MainTag mainTag=new MainTag();
        mainTag.setTagName("#所有");
        list.add(0,mainTag);
        tagAdapter.setItems(list);
        tagRecycler.setLayoutManager(new LinearLayoutManager(this));
        tagRecycler.setAdapter(tagAdapter);

        findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        AppPreferences.getInstance().markLockFromWidgetShow();
        super.onResume();
    }

    /**
     * A single view type: every row is a TextView showing one tag name.
     */
    class TagAdapter extends BaseRecyclerAdapter{
        private Context context;
        TagAdapter(Context context) {
            super(context);
            this.context=context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTagHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTag((TagViewHolder)holder,position);
        }

        public TagViewHolder createTagHolder(ViewGroup parent, int type){
            TextView view= (TextView) LayoutInflater.from(context).inflate(R.layout.item_widget_select_tag,parent,false);
            return new TagViewHolder(view);
        }
        public void bindTag(TagViewHolder holder,int pos){
            holder.tagView.setText(((MainTag) getItems().get(pos)).getTagName());
            // The name is kept as the view's tag, so the listener reads the tapped row's value
            // from the view it receives.
            holder.tagView.setTag(((MainTag) getItems().get(pos)).getTagName());
            holder.tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tagName= (String) v.getTag();
                    // Relies on the settings screen having already saved this widget's row; the
                    // first match is edited directly.
                    List<WidgetConfig> configs = DbUtils.findAllWhere(WidgetConfig.class, "Type=? AND Key=?", "customWidget", "shuidi_widget_config" + widgetId);
                    if(tagName.equals("#所有")){
                        // Empty string means all tags, matching the default saved at configuration
                        // time.
                        tagName="";
                    }
                    configs.get(0).setSelectTag(tagName);
                    configs.get(0).save();
                    Intent intent=new Intent(CustomWidgetSelectTagActivity.this,CustomAppWidgetProvider.class);
                    intent.setAction("widget.Action.TAG.CHANGED").putExtra("tagName",tagName).putExtra("id",widgetId);
                    // The provider rebuilds only this widget and reloads its list.
                    context.sendBroadcast(intent);
                    finish();
                }
            });
        }
        class TagViewHolder extends BaseViewHolder{
            private TextView tagView;

            TagViewHolder(View itemView) {
                super(itemView);
                tagView= itemView.findViewById(R.id.base_content);
            }
        }
    }
}
