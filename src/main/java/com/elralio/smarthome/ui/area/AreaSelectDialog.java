/*
 * Bottom-anchored dialog that lists areas by name, colors the row at selectedIndex with the
 * primary color, and reports the tapped row to an optional listener before closing. The
 * constructor builds the view and adapter first and only then copies the given list in, because
 * initData notifies the adapter created while building the view.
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
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class AreaSelectDialog extends Dialog {
    private TextView tv_title;
    private View btn_cancel;

    private RecyclerView rv_list;
    private ListAdapter adapter;
    private OnSelectListener listener;

    private Activity activity;

    private List<AreaBean> dataList = new ArrayList<>();

    /**
     * Position to highlight; a value that matches no row, such as -1, leaves every row in the
     * title color.
     */
    private int selectedIndex;

    public AreaSelectDialog(Activity activity, List<AreaBean> list, int selectedIndex) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.selectedIndex = selectedIndex;

        // Must run before initData, which uses the adapter this step creates.
        initDialog(true);
        initData(list);
    }

    /**
     * Returns the dialog so the call can be chained before show().
     */
    public AreaSelectDialog setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
        return this;
    }

    private void initDialog(boolean isCancelable) {
        // The content is sized to the full screen width and, with the gravity set below, sits at
        // the bottom of the window.
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(isCancelable);

        Window window = getWindow();
        // Without a window the dialog keeps its default position.
        if (window == null) return;
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_area_level_select, null);

        tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(R.string.select_area);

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

    private void initData(List<AreaBean> list) {
        // Copies the elements into the dialog's own list, so later additions or removals in the
        // caller's list are not seen; a null list throws from addAll.
        dataList.addAll(list);
        adapter.notifyDataSetChanged();
    }


    public class ListAdapter extends RecyclerView.Adapter<DataViewHolder> {

        @NonNull
        @Override
        public DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xwmusic_style, parent, false);
            return new DataViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull DataViewHolder dataViewHolder, final int position) {
            // The row's position is kept as a tag for the click listener that is set up once in
            // DataViewHolder.
            dataViewHolder.item_content.setTag(position);
            dataViewHolder.tv_name.setText(dataList.get(position).name);
            if (selectedIndex == position) {
                dataViewHolder.tv_name.setTextColor(ContextCompat.getColor(dataViewHolder.tv_name.getContext(), R.color.colorPrimary));
            } else {
                dataViewHolder.tv_name.setTextColor(ContextCompat.getColor(dataViewHolder.tv_name.getContext(), R.color.text_title));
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

            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes after every tap, whether or not a listener is set.
                    int index = (int) view.getTag();
                    if (listener != null) {
                        listener.onItemSelect(index, dataList.get(index));
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Receives the tapped row's position in the list passed to the constructor, together with its
     * bean.
     */
    public interface OnSelectListener {
        void onItemSelect(int index, AreaBean item);
    }
}
