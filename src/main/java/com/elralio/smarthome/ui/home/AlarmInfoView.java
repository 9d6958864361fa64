/*
 * Shows device alarm records as a horizontally paged carousel and hides itself when there are
 * none. setData copies the records into dataList, which the inner AlarmAdapter reads for both the
 * page count and each page's content, and then sets the view's visibility. With more than one
 * record, setData also starts a Handler loop that moves forward one page every DELAY_TIME. The
 * loop restarts on attach, and it stops on detach or when one or fewer records remain. Tapping a
 * page opens that record's device detail screen, and tapping the "more" text opens MainActivity
 * with a tab extra.
 */
package com.elralio.smarthome.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class AlarmInfoView extends FrameLayout {

    /**
     * Milliseconds between automatic page changes, and also the wait before the first change after
     * the loop starts.
     */
    private static final long DELAY_TIME = 2500L;
    private LayoutInflater inflater;
    private AlarmAdapter adapter;
    /**
     * The adapter reads positions straight from this list, so the pager's pages match its contents
     * only after notifyDataSetChanged.
     */
    private ArrayList<DeviceRecordBean> dataList = new ArrayList<>();
    private TextView tv_more;
    private ViewPager viewpager;
    private View iv_arrow;

    public AlarmInfoView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public AlarmInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlarmInfoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * A null list keeps the previous records but still refreshes the pages, visibility and
     * scrolling. A non-null list replaces them, and an empty one hides the whole view. Example:
     * two records show tv_more, hide the arrow and start auto-scrolling; one record shows the
     * arrow and stops it.
     */
    public void setData(List<DeviceRecordBean> list) {
        if (list != null) {
            dataList.clear();
            dataList.addAll(list);
        }
        adapter.notifyDataSetChanged();
        if (dataList.size() == 0) {
            setVisibility(View.GONE);
        }
        else {
            setVisibility(View.VISIBLE);
        }
        if (dataList.size() > 1) {
            // 多条通知，显示更多
            tv_more.setVisibility(View.VISIBLE);
            iv_arrow.setVisibility(View.GONE);
            startScrollTask();
        }
        else {
            tv_more.setVisibility(View.GONE);
            iv_arrow.setVisibility(View.VISIBLE);
            stopScrollTask();
        }
    }

    /**
     * Returns the internal list itself, so changes made through it skip the visibility and
     * scrolling updates that setData performs.
     */
    public List<DeviceRecordBean> getData() {
        return dataList;
    }

    private void initView(Context context) {
        // Starts hidden so nothing shows until setData supplies at least one record.
        setVisibility(GONE);
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_home_alarm_info, this);
        setBackgroundResource(R.color.white);
        tv_more = findViewById(R.id.tv_title);
        viewpager = findViewById(R.id.viewpager);
        adapter = new AlarmAdapter();
        viewpager.setAdapter(adapter);

        tv_more = findViewById(R.id.tv_more);
        tv_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainActivity.class);
                // Passes "device" under the "tab" key to MainActivity.
                intent.putExtra("tab", "device");
                v.getContext().startActivity(intent);
            }
        });
        iv_arrow = findViewById(R.id.iv_arrow);
    }

    /**
     * Created during construction, so it posts to the looper of the thread that built the view.
     */
    private Handler handler = new Handler();
    /**
     * Moves to the next page, wrapping to the first after the last, then reposts itself, so it
     * keeps running until removed. Example: with three pages the sequence is 0, 1, 2, 0, each
     * change smooth-scrolled.
     */
    private Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            int index = viewpager.getCurrentItem() + 1;
            if (index >= adapter.getCount()) {
                index = 0;
            }
            viewpager.setCurrentItem(index, true);
            handler.postDelayed(this, DELAY_TIME);
        }
    };

    private void startScrollTask() {
        // Removing any pending run first keeps at most one chain of scrollTask posts alive, even
        // when setData is called repeatedly.
        stopScrollTask();
        handler.postDelayed(scrollTask, DELAY_TIME);
    }

    private void stopScrollTask() {
        handler.removeCallbacks(scrollTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes auto-scrolling after re-attachment, because onDetachedFromWindow cancels it.
        if (dataList.size() > 1) {
            startScrollTask();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting task so it no longer drives the pager while the view is
        // detached.
        stopScrollTask();
        super.onDetachedFromWindow();
    }

    /**
     * Pages are built fresh from dataList in instantiateItem. Because getItemPosition returns
     * POSITION_NONE, notifyDataSetChanged discards and rebuilds every existing page.
     */
    private class AlarmAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.item_home_alarm_info, container, false);

            DeviceRecordBean bean = dataList.get(position);
            TextView tv_name = itemView.findViewById(R.id.tv_name);
            TextView tv_content = itemView.findViewById(R.id.tv_content);

            tv_name.setText(bean.thingName);
            tv_content.setText(bean.alarmMessage);

            View layout_alarm_content = itemView.findViewById(R.id.layout_alarm_content);
            // The position is stored on the view and read back at click time to fetch the record
            // from the current dataList.
            layout_alarm_content.setTag(position);
            layout_alarm_content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    DeviceRecordBean recordBean = dataList.get(index);
                    // Opens the detail screen directly when both procuctCode and thingId are
                    // present. Otherwise it looks the device up by thingId in the application's
                    // device cache and does nothing if none is found.
                    if (!TextUtils.isEmpty(recordBean.procuctCode) && !TextUtils.isEmpty(recordBean.thingId)) {
                        DeviceRoute.startDetailActivity(v.getContext(), recordBean.procuctCode, recordBean.thingId);
                    }
                    else {
                        Device device = MainApplication.getApplication().getDeviceCache().get(recordBean.thingId);
                        if (device != null) {
                            DeviceRoute.startDetailActivity(v.getContext(), device);
                        }
                    }
                }
            });

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Marks every page as changed, so no page keeps stale record text after setData.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The object returned by instantiateItem is the page view itself, so an identity
            // comparison is enough.
            return view == object;
        }
    }
}
