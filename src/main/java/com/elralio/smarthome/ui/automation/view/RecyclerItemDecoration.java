/*
 * Sets horizontal gaps for items laid out in rows of itemNum.
 */
package com.elralio.smarthome.ui.automation.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemDecoration extends RecyclerView.ItemDecoration {

    private int itemSpace;
    private int itemNum;

    public RecyclerItemDecoration(int itemSpace, int itemNum) {
        this.itemSpace = itemSpace;
        this.itemNum = itemNum;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // With itemNum 2, positions 0, 2 and 4 get a left gap and 1 and 3 get a right gap. An
        // itemNum of 0 makes this modulo throw ArithmeticException.
        if (parent.getChildLayoutPosition(view) % itemNum == 0) {
            outRect.left = itemSpace;
        } else {
            outRect.right = itemSpace;
        }

    }
}
