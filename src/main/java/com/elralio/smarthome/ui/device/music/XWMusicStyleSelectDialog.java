/*
 * Builds a full-width dialog pinned to the bottom of the screen that lists the strings of the
 * xwmusic_style array resource. The constructor builds the views and adapter first and fills
 * dataList only afterwards, because initData notifies that adapter. Tapping a row passes its index
 * and text to the registered OnSelectListener, if there is one, and dismisses the dialog. The
 * cancel button only dismisses.
 */
package com.elralio.smarthome.ui.device.music;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 从底部弹出的对话框
 */
public class XWMusicStyleSelectDialog extends Dialog {

    private TextView tv_title;
    private View btn_cancel;
    private RecyclerView rv_list;
    private ListAdapter adapter;

    /**
     * Kept to measure the screen width and read resources, as well as serving as the dialog's
     * context.
     */
    private Activity activity;

    private List<String> dataList = new ArrayList<>();

    private OnSelectListener listener;

    public XWMusicStyleSelectDialog(Activity context) {
        super(context, R.style.ActionSheetDialogStyle);
        activity = context;
        initDialog(true);
        initData();
    }

    /**
     * Returns the dialog so the listener can be set in the same expression as construction. A
     * later call replaces the earlier listener.
     */
    public XWMusicStyleSelectDialog setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 初始化
     *
     * @param cancelable 是否能取消
     */
    private void initDialog(boolean cancelable) {
        // 设置内容
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(cancelable);
        // 得到当前dialog显示的窗体
        Window window = getWindow();
        // Without a window, the gravity step is skipped and the dialog keeps its default position.
        if (window == null) {
            return;
        }

        // 设置窗体显示位置为底部
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_xwmusic_style_select, null);
        tv_title = view.findViewById(R.id.tv_title);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        rv_list = view.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ListAdapter();
        rv_list.setAdapter(adapter);
        return view;
    }

    private void initData(){
        String[] styles = activity.getResources().getStringArray(R.array.xwmusic_style);
        dataList.addAll(Arrays.asList(styles));
        adapter.notifyDataSetChanged();
    }

    public class ListAdapter extends RecyclerView.Adapter<DataViewHolder>{
        @NonNull
        @Override
        public DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xwmusic_style, parent, false);
            return new DataViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DataViewHolder holder, int position) {
            // The tag carries the position for the click listener, which DataViewHolder attaches
            // once per holder.
            holder.item_content.setTag(position);
            holder.tv_name.setText(dataList.get(position));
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
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    if (listener != null){
                        // The listener gets both the index into the resource array and its text.
                        // With no listener set, a tap still dismisses the dialog.
                        listener.onItemSelect(position, dataList.get(position));
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Callback for a chosen style, run before the dialog is dismissed.
     */
    public interface OnSelectListener {
        void onItemSelect(int position, String item);
    }


}
