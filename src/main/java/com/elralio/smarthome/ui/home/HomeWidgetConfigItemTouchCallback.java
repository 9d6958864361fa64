/*
 * Turns ItemTouchHelper into a long-press, vertical-only reorder with no swipe, and reports to a
 * subclass through four hooks. The subclass decides which rows may move, applies each single swap,
 * handles the end of the drag and toggles pull-to-refresh. The start position is kept in a field
 * from drag start until clearView.
 */
package com.elralio.smarthome.ui.home;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class HomeWidgetConfigItemTouchCallback extends ItemTouchHelper.Callback {

    public abstract boolean isMoveEnabled(RecyclerView.ViewHolder viewHolder);
    public abstract void onItemOnceMoved(int startPosition, int newPosition);
    public abstract void onItemFinallyMoved(int startPosition, int newPosition);
    public abstract void setCanDoRefresh(boolean enabled);

    private int startPostion; // 开始拖动的位置

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        //如果你不想上下拖动，可以将UP和DOWN的值去掉
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe flags are 0, so no swipe starts and onSwiped stays empty.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Only the dragged holder is checked; a true result makes ItemTouchHelper call onMoved,
        // where the subclass may still ignore the step.
        return isMoveEnabled(viewHolder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        // This runs once for each adjacent swap during a drag.
        onItemOnceMoved(fromPos, toPos);
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        int pos = viewHolder == null ? -1 : viewHolder.getAdapterPosition();
        // At drag start, the position is recorded and pull-to-refresh is turned off so the
        // vertical drag is not taken as a pull. The release call passes a null holder, which is
        // skipped.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && pos >= 0) {
            startPostion = pos;
            setCanDoRefresh(false);
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        int pos = viewHolder.getAdapterPosition();
        setCanDoRefresh(true);
        // Refresh is turned back on first; then the subclass gets the start and final positions.
        onItemFinallyMoved(startPostion, pos);
    }
}
