/*
 * Turns long-press dragging into up/down reordering of RecyclerView rows, with swiping turned off.
 * Each single-step swap is reported through onItemOnceMoved. When a drag begins, onSelectedChanged
 * stores the start position and turns refresh off. When the drag ends, clearView turns refresh
 * back on and reports the whole drag's start and end through onItemFinallyMoved.
 */
package com.elralio.smarthome.ui.automation.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Adapter position of the row when the drag began; clearView reads it as the "from" of the
     * final move.
     */
    private int startPostion;

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = (ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        // The swipe flags are 0, so onSwiped is never reached.
        return makeMovementFlags(dragFlags, 0); // 仅上下拖动
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // 移动时调用
        return true; // 返回true
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // 滑动时调用
    }

    @Override
    public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
        // 一次移动结束后回调
        super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
        onItemOnceMoved(fromPos, toPos);
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // 选中时调用
        super.onSelectedChanged(viewHolder, actionState);

        // viewHolder is null when the selection is cleared, which maps to -1 and skips the branch
        // below.
        int pos = viewHolder == null ? -1 : viewHolder.getAdapterPosition();
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && pos >= 0) {
            startPostion = pos;
            setCanDoRefresh(false);
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // 移动结束后回调
        super.clearView(recyclerView, viewHolder);

        // Example: dragging row 2 down to row 5 gives onItemOnceMoved(2,3), (3,4) and (4,5), then
        // onItemFinallyMoved(2,5).
        int itemEndIndex = viewHolder.getAdapterPosition();
        setCanDoRefresh(true);
        onItemFinallyMoved(startPostion, itemEndIndex);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    public abstract void onItemOnceMoved(int from, int to);
    public abstract void onItemFinallyMoved(int from, int to);
    public abstract void setCanDoRefresh(boolean doRefresh);
}
