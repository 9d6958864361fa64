/*
 * Tests the home tab's widget list and its configuration screen. The helpers lay a RecyclerView
 * out at a fixed size so rows get view holders, read row names, and drag a row through its
 * ItemTouchHelper with synthetic touch events. One test checks a new account's default widgets and
 * banner. The other picks, reorders and saves widgets, then checks that the home list is rebuilt
 * in the saved order.
 */
package com.elralio.smarthome.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.h5.CommonWebActivity;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.home.widget.HomeWidgetAdv;
import com.elralio.smarthome.ui.home.widget.HomeWidgetHotDevices;
import com.elralio.smarthome.ui.home.widget.HomeWidgetHotScenes;
import com.elralio.smarthome.ui.home.widget.HomeWidgetRecord;
import com.elralio.smarthome.ui.main.HomeFragment;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class HomeWidgetsTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Waits for more than one item before laying out, so the list holds more than a single row.
     */
    static RecyclerView homeList(Activity main) {
        HomeFragment home = ((MainActivity) main).findFragment(HomeFragment.class);
        RecyclerView rv = home.getView().findViewById(R.id.rv_home);
        AppHost.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1);
        return layout(rv);
    }

    /** Lays the list out at full height, so every row has its view holder. */
    static RecyclerView layout(RecyclerView rv) {
        // Rows outside the laid-out area get no view holder, and row would then throw. The 8000 px
        // height makes room for every row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv;
    }

    static View row(RecyclerView rv, int position) {
        // Lays the list out again first, because a click or drag may have changed the adapter
        // since the last layout.
        return layout(rv).findViewHolderForAdapterPosition(position).itemView;
    }

    static String name(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.tv_name)).getText().toString();
    }

    private static void touch(RecyclerView rv, int action, float y) {
        // The event is at x 100 with down time 0. After dispatch the list is laid out again, so a
        // move the helper applied shows before the next event.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
        layout(rv);
    }

    /** Drags the row at from onto the row at to, as a finger after a long press would. */
    static void drag(RecyclerView rv, int from, int to) {
        View start = row(rv, from);
        // The drag starts from the vertical middle of the source row.
        float y = start.getTop() + start.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, y);
        ItemTouchHelper helper = null;
        // Scans the item decorations for the ItemTouchHelper; if there are several, the last one
        // found is used.
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
            }
        }
        // startDrag is called directly, so no long-press timing is needed.
        helper.startDrag(rv.findViewHolderForAdapterPosition(from));
        // The step is a quarter of the distance between the two rows' tops, and six moves carry
        // the finger 1.5 times that distance, past the target. For example, with tops 200 px apart
        // going up, the step is -50 and the finger ends 300 px above its start.
        float step = (row(rv, to).getTop() - start.getTop()) / 4f;
        for (int i = 1; i <= 6; i++) {
            touch(rv, MotionEvent.ACTION_MOVE, y + step * i);
        }
        touch(rv, MotionEvent.ACTION_UP, y + step * 6);
        // Runs the app for 500 ms so the drop can settle.
        AppHost.run(500);
    }

    @Test
    public void aNewAccountSeesTheDefaultWidgets() {
        Activity main = AppHost.signedIn("13200000001");
        RecyclerView rv = homeList(main);
        // There are five rows, but only the first four are type-checked. Position 4 is the row the
        // other test taps to open configuration.
        assertEquals(5, rv.getAdapter().getItemCount());
        Class<?>[] expected = {HomeWidgetAdv.class, HomeWidgetHotDevices.class, HomeWidgetHotScenes.class, HomeWidgetRecord.class};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i].isInstance(rv.findViewHolderForAdapterPosition(i).itemView));
        }
        // the banner shows the cloud's slides; a tap opens the slide's page
        ViewPager pages = (ViewPager) ((ViewGroup) row(rv, 0).findViewById(R.id.banner)).getChildAt(0);
        AppHost.await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 400);
        pages.getChildAt(0).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(Arrays.asList("全屋智能", "安全守护").contains(web.getStringExtra(CommonWebActivity.EXTRA_TITLE)));
    }

    @Test
    public void widgetsAreChosenOrderedAndSaved() {
        Activity main = AppHost.signedIn("13200000002");
        RecyclerView home = homeList(main);
        // Tapping the content of home row 4 opens the configuration screen.
        row(home, 4).findViewById(R.id.item_content).performClick();
        Activity config = AppHost.follow(main);
        RecyclerView rv = config.findViewById(R.id.rv_list);
        // Nothing saved yet: every widget but the banner is offered below the spacer.
        AppHost.await(() -> rv.getAdapter().getItemCount() == 4);
        // the screen hears twice (the kept answer, then the cloud's): the list is rebuilt each time
        AppHost.settle();
        assertEquals(config.getString(R.string.family_record), name(rv, 3));
        // Tracing the three taps: family record goes above the spacer, then hot devices, then hot
        // scenes. This leaves family record, hot devices, hot scenes, spacer, which puts hot
        // scenes at 2.
        row(rv, 3).findViewById(R.id.btn_operate).performClick();
        row(rv, 2).findViewById(R.id.btn_operate).performClick();
        row(rv, 3).findViewById(R.id.btn_operate).performClick();
        assertEquals(config.getString(R.string.hot_scenes), name(rv, 2));
        // hot scenes is put back: it goes below the spacer again
        row(rv, 2).findViewById(R.id.btn_operate).performClick();
        // Putting hot scenes back gives family record, hot devices, spacer, hot scenes.
        assertEquals(config.getString(R.string.family_record), name(rv, 0));
        assertEquals(config.getString(R.string.hot_devices), name(rv, 1));
        assertEquals(config.getString(R.string.hot_scenes), name(rv, 3));
        // Dragging row 1 onto row 0 swaps the two chosen widgets.
        drag(rv, 1, 0);
        assertEquals(config.getString(R.string.hot_devices), name(rv, 0));
        assertEquals(config.getString(R.string.family_record), name(rv, 1));

        ((TitleView) config.findViewById(R.id.title_view)).getRightText().performClick();
        AppHost.await(config::isFinishing);
        // The home tab rebuilds itself from what the cloud now holds: banner first, then the order chosen.
        AppHost.await(() -> home.getAdapter().getItemCount() == 4);
        layout(home);
        assertTrue(home.findViewHolderForAdapterPosition(0).itemView instanceof HomeWidgetAdv);
        assertTrue(home.findViewHolderForAdapterPosition(1).itemView instanceof HomeWidgetHotDevices);
        assertTrue(home.findViewHolderForAdapterPosition(2).itemView instanceof HomeWidgetRecord);
    }
}
