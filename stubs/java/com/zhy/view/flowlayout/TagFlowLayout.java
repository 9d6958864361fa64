/*
 * Stand-in for the FlowLayout library's TagFlowLayout, written for this app: a FlowLayout whose
 * children come from a TagAdapter. Tapping a tag toggles its selection; at most maxSelectCount
 * tags are selected (with 1, tapping another tag moves the selection; with -1 there is no limit).
 */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

    private TagAdapter tagAdapter;
    private int maxSelectCount = -1;
    private final Set<Integer> selectedPositions = new HashSet<>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(TagAdapter adapter) {
        tagAdapter = adapter;
        tagAdapter.setOnDataChangedListener(this);
        selectedPositions.clear();
        changeAdapter();
    }

    public void setMaxSelectCount(int count) {
        if (count >= 0 && selectedPositions.size() > count) {
            // the present selection no longer fits: it is dropped
            for (Integer position : selectedPositions) {
                View view = getChildAt(position);
                if (view != null) {
                    setChildChecked(position, view, false);
                }
            }
            selectedPositions.clear();
        }
        maxSelectCount = count;
    }

    /**
     * Positions of the selected tags (a new set).
     */
    public Set<Integer> getSelectedList() {
        return new HashSet<>(selectedPositions);
    }

    @Override
    public void onChanged() {
        selectedPositions.clear();
        changeAdapter();
    }

    @SuppressWarnings("unchecked")
    private void changeAdapter() {
        removeAllViews();
        Set<Integer> preChecked = tagAdapter.getPreCheckedList();
        for (int i = 0; i < tagAdapter.getCount(); i++) {
            final int position = i;
            final View tagView = tagAdapter.getView(this, i, tagAdapter.getItem(i));
            // The adapter's view becomes the child directly. The library instead wraps each tag in
            // a checkable TagView and checks that wrapper, so tag backgrounds there react to
            // state_checked.
            addView(tagView);
            tagView.setClickable(true);
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSelect(tagView, position);
                }
            });
            if (preChecked.contains(i)) {
                setChildChecked(i, tagView, true);
                selectedPositions.add(i);
            }
        }
    }

    private void doSelect(View tagView, int position) {
        if (selectedPositions.contains(position)) {
            setChildChecked(position, tagView, false);
            selectedPositions.remove(position);
        } else if (maxSelectCount == 1 && selectedPositions.size() == 1) {
            Integer previous = selectedPositions.iterator().next();
            setChildChecked(previous, getChildAt(previous), false);
            selectedPositions.clear();
            setChildChecked(position, tagView, true);
            selectedPositions.add(position);
        } else if (maxSelectCount < 0 || selectedPositions.size() < maxSelectCount) {
            setChildChecked(position, tagView, true);
            selectedPositions.add(position);
        }
    }

    private void setChildChecked(int position, View view, boolean checked) {
        // This stub marks a tag only with setSelected, so a tag drawable keyed to state_checked,
        // as the library uses, never changes here.
        view.setSelected(checked);
        if (checked) {
            tagAdapter.onSelected(position, view);
        } else {
            tagAdapter.unSelected(position, view);
        }
    }
}
