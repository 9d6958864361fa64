/*
 * Feeds a RecyclerView with home widgets sorted by sortNum, followed by one fixed footer that
 * opens HomeWidgetConfigActivity. Each widget's code maps through HomeWidgetInfoMap to a View
 * class. getItemViewType adds each class to widgetClasses the first time it appears and returns
 * its index, which onCreateViewHolder then uses to build the view by reflection. Binding and
 * recycling go to the holder's cycle object, which the footer holder lacks.
 */
package com.elralio.smarthome.ui.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoBean;
import com.elralio.smarthome.ui.home.widget.WidgetViewHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeWidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Widgets in display order; the footer is not stored here but is added by getItemCount.
     */
    private ArrayList<HomeWidgetInfoBean>  dataList = new ArrayList<>();
    /**
     * Grows as new widget classes appear and is never cleared, so a class keeps the same view type
     * for the adapter's lifetime.
     */
    private ArrayList<Class> widgetClasses = new ArrayList<>();
    private Comparator<HomeWidgetInfoBean> widgetComparator = new Comparator<HomeWidgetInfoBean>() {
        @Override
        public int compare(HomeWidgetInfoBean lhs, HomeWidgetInfoBean rhs) {
            // Sorts by ascending sortNum; ties keep their incoming order because Collections.sort
            // is stable.
            return lhs.sortNum - rhs.sortNum;
        }
    };

    /**
     * Replaces and sorts the list without calling notifyDataSetChanged, so the caller must refresh
     * the view.
     */
    public void setData(List<HomeWidgetInfoBean> list) {
        dataList.clear();
        dataList.addAll(list);
        Collections.sort(dataList, widgetComparator);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // -1 marks the footer. Every other view type indexes widgetClasses, so holders are
        // shared only between widgets of the same class.
        if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_widget_footer, parent, false);
            return new FooterViewHolder(view);
        }
        // RecyclerView asks for the view type before creating a holder, so getItemViewType has
        // already added this class.
        Class widgetClass = widgetClasses.get(viewType);
        View view = null;
        try {
            // Each widget class needs a public constructor that takes a Context; reflection
            // exceptions are only printed.
            Constructor constructor = widgetClass.getConstructor(Context.class);
            view = (View) constructor.newInstance(parent.getContext());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return new WidgetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer holder has no cycle, so only widget positions are bound.
        if (getItemViewType(position) != -1) {
            WidgetViewHolder widgetViewHolder = (WidgetViewHolder) holder;
            widgetViewHolder.cycle.onBindViewHolder();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // The type check lets footer holders pass through untouched.
        if (holder instanceof WidgetViewHolder) {
            WidgetViewHolder widgetViewHolder = (WidgetViewHolder) holder;
            widgetViewHolder.cycle.onViewRecycled();
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list the count is 1, and position 0 is the footer. Example: three widgets
        // take positions 0 to 2, and the footer is position 3.
        if (position == getItemCount() - 1) {
            return -1;
        }
        else {
            Class widgetClass = HomeWidgetInfoMap.getWidgetClassByCode(dataList.get(position).code);
            int index = widgetClasses.indexOf(widgetClass);
            if (index == -1) {
                widgetClasses.add(widgetClass);
                index = widgetClasses.size() - 1;
            }
            return index;
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot holds the footer.
        return dataList.size() + 1;
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        private View item_content;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(v.getContext(), HomeWidgetConfigActivity.class));

                }
            });
        }
    }
}
