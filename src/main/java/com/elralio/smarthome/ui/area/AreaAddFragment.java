/*
 * Form for creating an area at one of three nesting levels. It loads the area tree through
 * AreaApiUnit and keeps three fields: the chosen level and the indexes of the chosen first- and
 * second-level parents. AreaAddAdapter shows them as a list whose row count follows the level,
 * ending with a name input. Row clicks open level or parent pickers, which update the fields and
 * rebind rows. The title bar's confirm button validates the fields and calls addArea with the
 * parent code, then refreshes the cache and goes back.
 */
package com.elralio.smarthome.ui.area;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.api.bean.area.AreaListBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加新分区
 */
public class AreaAddFragment extends BaseSupportFragment {
    /**
     * Tag of the loading dialog; loading the tree and saving both show and dismiss the dialog
     * under this same tag.
     */
    private static final String GET_DATA = "get_data";

    // 基础控件
    private TitleView titleView;
    private RecyclerView rv_list;
    private AreaAddAdapter adapter;


    /**
     * Replaced as a whole on each successful load; the two indexes below point into this list and
     * into the child list of the chosen entry.
     */
    private List<AreaBean> dataList = new ArrayList<>();        // 数据是三级分区数据，即父类的child是子类数据
    // 数据
    private String mAreaName;
    /**
     * Chosen level, 0 to 2, where 0 is a top-level area with no parent; it also sets the row
     * count, mAreaLevel + 2.
     */
    private int mAreaLevel = 0;
    private int level_0_index = -1;         // 一级分区index
    /**
     * Index into the child list of dataList at level_0_index; -1 when that entry has no children.
     */
    private int level_1_index = -1;         // 二级分区index


    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_area))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                })
                .right(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validation happens inside saveDataNet; the keyboard is hidden whether or
                        // not the save starts.
                        saveDataNet();
                        hideSoftInput();
                    }
                });

        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AreaAddAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }

    @Override
    public void onClickView(View v) {

    }

    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AreaApiUnit.getInstance().refreshAreaCacheNet(new CommonApiListener<AreaListBean>() {
            @Override
            public void onSuccess(AreaListBean areaListBean) {
                // A null area list leaves the old data and indexes in place, but rows are still
                // rebound and the dialog closed.
                if (areaListBean.areas != null) {
                    dataList.clear();
                    dataList.addAll(areaListBean.areas);

                    if (dataList.size() > 0) {
                        // A first-level index already chosen survives a reload; only an unset one
                        // defaults to the first entry.
                        if (level_0_index == -1) {
                            level_0_index = 0;
                        }
                    } else {
                        level_0_index = -1;
                    }

                    // The second-level choice is always reset: to the first child of the chosen
                    // entry when it has any, otherwise -1.
                    if (level_0_index != -1 && dataList.get(level_0_index).child != null && dataList.get(level_0_index).child.size() > 0) {
                        level_1_index = 0;
                    } else {
                        level_1_index = -1;
                    }
                }

                adapter.notifyDataSetChanged();
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int code, String message) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(message);
            }
        });
    }

    private void saveDataNet() {
        // mAreaName is filled by the name row's TextWatcher, so it stays null until the user
        // types.
        if (TextUtils.isEmpty(mAreaName)) {
            ToastUtil.show("请输入分区名称");
            return;
        }

        // Checks the parent indexes the chosen level needs: level 1 needs a first-level parent,
        // and level 2 needs both.
        if (mAreaLevel == 1 && level_0_index == -1) {
            ToastUtil.show("请完善各层级分区信息");
            return;
        }

        if (mAreaLevel == 2 && (level_0_index == -1 || level_1_index == -1)) {
            ToastUtil.show("请完善各层级分区信息");
            return;
        }

        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);

        // Level 0 sends no parent code. Example: with level 2, first-level index 1 and
        // second-level index 0, the parent is dataList[1].child[0].
        String parent_code = null;
        if (mAreaLevel == 1) {
            parent_code = dataList.get(level_0_index).code;
        } else if (mAreaLevel == 2) {
            parent_code = dataList.get(level_0_index).child.get(level_1_index).code;
        }
        // The level is sent one higher than mAreaLevel, so 0 goes out as 1 and 2 as 3.
        AreaApiUnit.getInstance().addArea(mAreaName, mAreaLevel + 1, parent_code, new CommonApiListener<AreaBean>() {
            @Override
            public void onSuccess(AreaBean areaBean) {
                // The cache refresh gets no listener, and the fragment goes back straight after
                // starting it.
                AreaApiUnit.getInstance().refreshAreaCacheNet(null);

                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }

            @Override
            public void onFail(int code, String message) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(message);
            }
        });
    }

    private void showAreaLevelSelectDialog() {
        AreaLevelSelectDialog dialog = new AreaLevelSelectDialog(_mActivity, mAreaLevel);
        dialog.setOnSelectListener(new AreaLevelSelectDialog.OnSelectListener() {
            @Override
            public void onItemSelect(int index, String leave) {
                // Picking the current level again changes nothing. On a change the indexes get the
                // same defaults as after a load, and the whole list is rebound because the row
                // count changes.
                if (mAreaLevel != index) {
                    mAreaLevel = index;

                    // 选择的时候更新值
                    if (dataList.size() > 0) {
                        if (level_0_index == -1) {
                            level_0_index = 0;
                        }
                    } else {
                        level_0_index = -1;
                    }

                    if (level_0_index != -1 && dataList.get(level_0_index).child != null && dataList.get(level_0_index).child.size() > 0) {
                        level_1_index = 0;
                    } else {
                        level_1_index = -1;
                    }

                    // 更新界面
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * 选择分区
     * @param level 分区等级
     */
    private void showAreaSelectDialog(final int level) {
        AreaSelectDialog dialog;

        List<AreaBean> areaList = null;
        int select = 0;
        // Level 0 picks among dataList. Level 1 picks among the children of the chosen first-level
        // entry, and that list stays null when none is chosen. A null or empty list returns
        // without showing a dialog.
        if (level == 0) {
            areaList = dataList;
            select = level_0_index;
        } else {
            if (level_0_index != -1) {
                areaList = dataList.get(level_0_index).child;
            }
            select = level_1_index;
        }

        if (areaList == null || areaList.size() == 0) {
            return;
        }

        dialog = new AreaSelectDialog(_mActivity, areaList, select);
        dialog.setOnSelectListener(new AreaSelectDialog.OnSelectListener() {
            @Override
            public void onItemSelect(int index, AreaBean area) {
                if (level == 0) {
                    // A new first-level choice replaces the second-level one with the first child
                    // of the new entry, or -1. Rows 1 and 2 are rebound to show both.
                    if (level_0_index != index) {
                        level_0_index = index;

                        if (area.child != null && area.child.size() > 0) {
                            level_1_index = 0;
                        } else {
                            level_1_index = -1;
                        }

                        adapter.notifyItemChanged(1);
                        adapter.notifyItemChanged(2);
                    }
                } else {
                    // Choosing a second-level area only rebinds row 2.
                    if (level_1_index != index) {
                        level_1_index = index;

                        adapter.notifyItemChanged(2);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Row 0 is the level picker, rows 1 to mAreaLevel are parent pickers, and the last row is the
     * name input. Example with mAreaLevel 1: three rows, of types 0, 1 and 3.
     */
    class AreaAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 3 is the name row; types 0 to 2 share the level-select layout and are told
            // apart in onBindViewHolder.
            if (viewType == 3) {
                View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_area_input_name, parent, false);
                return new AreaNameViewHolder(layoutView);
            } else {
                View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_area_level_select, parent, false);
                return new AreaLevelViewHolder(layoutView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Type 3 has no case here, so the name row is never rebound and its EditText keeps
            // what the user typed.
            switch (getItemViewType(position)) {
                case 0: {
                    AreaLevelViewHolder viewHolder = (AreaLevelViewHolder) holder;
                    // The position is stored as the tag so the shared click listener in
                    // AreaLevelViewHolder can tell which picker to open.
                    viewHolder.item_content.setTag(position);
                    viewHolder.tv_title.setText(R.string.area_level);

                    if (mAreaLevel == 0) {
                        viewHolder.tv_name.setText(R.string.area_level_0);
                    } else if (mAreaLevel == 1) {
                        viewHolder.tv_name.setText(R.string.area_level_1);
                    } else {
                        viewHolder.tv_name.setText(R.string.area_level_2);
                    }
                    break;

                }
                case 1: {
                    AreaLevelViewHolder viewHolder = (AreaLevelViewHolder) holder;
                    viewHolder.item_content.setTag(position);
                    viewHolder.tv_title.setText(R.string.select_area_level_0);

                    // A disabled row does not fire its click listener, so with no first-level
                    // areas the picker cannot open; the lighter text shows the empty state.
                    if (level_0_index != -1) {
                        viewHolder.item_content.setEnabled(true);
                        viewHolder.tv_name.setTextColor(ContextCompat.getColor(viewHolder.tv_name.getContext(), R.color.text_title));
                        viewHolder.tv_name.setText(dataList.get(level_0_index).name);
                    } else {
                        viewHolder.item_content.setEnabled(false);
                        viewHolder.tv_name.setTextColor(ContextCompat.getColor(viewHolder.tv_name.getContext(), R.color.text_normal_light));
                        viewHolder.tv_name.setText("暂无一级分区");
                    }

                    break;
                }
                case 2: {
                    AreaLevelViewHolder viewHolder = (AreaLevelViewHolder) holder;
                    viewHolder.item_content.setTag(position);
                    viewHolder.tv_title.setText(R.string.select_area_level_1);

                    if (level_0_index != -1 && level_1_index != -1) {
                        viewHolder.item_content.setEnabled(true);
                        viewHolder.tv_name.setTextColor(ContextCompat.getColor(viewHolder.tv_name.getContext(), R.color.text_title));
                        // level_1_index is non -1 only when the chosen entry has children, as the
                        // load, level and area pickers all set it.
                        viewHolder.tv_name.setText(dataList.get(level_0_index).child.get(level_1_index).name);
                    } else {
                        viewHolder.item_content.setEnabled(false);
                        viewHolder.tv_name.setTextColor(ContextCompat.getColor(viewHolder.tv_name.getContext(), R.color.text_normal_light));
                        viewHolder.tv_name.setText("暂无二级分区");
                    }

                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The last position always maps to type 3; earlier positions use their own index as
            // the type.
            return position == getItemCount() - 1 ? 3 : position;
        }

        @Override
        public int getItemCount() {
            return mAreaLevel + 2;
        }
    }

    class AreaNameViewHolder extends RecyclerView.ViewHolder {
        public EditText et_name;

        AreaNameViewHolder(@NonNull View layout_content) {
            super(layout_content);

            et_name = layout_content.findViewById(R.id.et_name);
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Stores the text on every edit so saveDataNet can read it without a reference
                    // to this row.
                    mAreaName = editable.toString();
                }
            });
        }
    }

    class AreaLevelViewHolder extends RecyclerView.ViewHolder {
        public View item_content;
        public TextView tv_title;
        public TextView tv_name;

        AreaLevelViewHolder(@NonNull View layout_content) {
            super(layout_content);

            item_content = layout_content.findViewById(R.id.item_content);
            tv_title = layout_content.findViewById(R.id.tv_title);
            tv_name = layout_content.findViewById(R.id.tv_name);
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position stored by onBindViewHolder; disabled rows never reach
                    // this listener.
                    final int position = ((int) v.getTag());
                    if (position == 0) {
                        showAreaLevelSelectDialog();
                    } else if (position == 1) {
                        showAreaSelectDialog(0);
                    }

                    if (position == 2) {
                        showAreaSelectDialog(1);
                    }
                }
            });

        }
    }
}
