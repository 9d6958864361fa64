/*
 * Bottom-anchored dialog listing three area level labels and highlighting the one whose index was
 * passed in. The constructor builds the view and adapter in initDialog before initData fills
 * dataList, since initData notifies the adapter created there. Tapping a row reports its index and
 * label to the optional OnSelectListener and dismisses; the cancel button only dismisses.
 */
package com.elralio.smarthome.ui.area;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class AreaLevelSelectDialog extends Dialog {

    private Activity activity;

    private TextView tv_title;
    private View btn_cancel;
    private RecyclerView rv_list;
    private ListAdapter adapter;

    private List<String> dataList = new ArrayList<>();
    private OnSelectListener listener;

    /**
     * Index of the highlighted row, taken from the constructor's areaLevel; a tap never changes
     * it, since the dialog closes.
     */
    private int selectedIndex;

    public AreaLevelSelectDialog(Activity activity, int areaLevel) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.selectedIndex = areaLevel;
        initDialog(true);
        initData();
    }

    /**
     * Returns this so it can be chained after the constructor; without a listener a tap only
     * dismisses.
     */
    public AreaLevelSelectDialog setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
        return this;
    }

    private void initDialog(boolean cancelable) {
        // The content width is the screen width, so the sheet spans the full bottom edge.
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(cancelable);
        Window dialogWindow = getWindow();
        if (dialogWindow == null) {
            // Without a window the gravity step is skipped and the dialog keeps its default
            // position.
            return;
        }
        dialogWindow.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View contentView = View.inflate(activity, R.layout.dialog_area_level_select, null);
        tv_title = contentView.findViewById(R.id.tv_title);
        btn_cancel = contentView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        rv_list = contentView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ListAdapter();
        rv_list.setAdapter(adapter);

        return contentView;
    }

    private void initData() {
        // List order fixes the index passed to the listener and compared with selectedIndex: 0, 1,
        // 2.
        dataList.add(activity.getString(R.string.area_level_0));
        dataList.add(activity.getString(R.string.area_level_1));
        dataList.add(activity.getString(R.string.area_level_2));
        adapter.notifyDataSetChanged();
    }

    public interface OnSelectListener {
        void onItemSelect(int position, String data);
    }

    public class ListAdapter extends RecyclerView.Adapter<DataViewHolder> {
        @NonNull
        @Override
        public DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xwmusic_style, parent, false);
            DataViewHolder holder = new DataViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull DataViewHolder holder, final int position) {
            holder.item_content.setTag(position);
            holder.tv_name.setText(dataList.get(position));

            // Only the row at selectedIndex gets the primary color; an areaLevel outside 0 to 2
            // highlights nothing.
            if(selectedIndex == position) {
                holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(), R.color.colorPrimary));
            } else {
                holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(), R.color.text_title));
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    public class DataViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;

        public DataViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);

            // The listener is attached once per holder, so the row index is read from the tag set
            // at each bind rather than captured here.
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    if(listener != null) {
                        listener.onItemSelect(position, dataList.get(position));
                    }
                    dismiss();
                }
            });
        }
    }

}
