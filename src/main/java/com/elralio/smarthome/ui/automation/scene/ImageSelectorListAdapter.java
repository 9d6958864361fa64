/*
 * Backs the image grid. It holds image URLs, loads each one into its cell, and shows a mark on at
 * most one selected cell, which it tracks by index. setData replaces the URLs and may move the
 * selection to a given URL. A tap moves the selection to the tapped cell and redraws only the old
 * and the new cell. getSelectedImage turns the index back into a URL.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.image.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectorListAdapter extends RecyclerView.Adapter<ImageSelectorListAdapter.ImageViewHolder> {
    private ArrayList<String> dataList = new ArrayList<>();
    /**
     * Starts at 0, so the first image counts as selected unless setData gets a URL. It becomes -1
     * when that URL isn't in the list, which leaves no cell marked.
     */
    private int selected_index = 0;
    /**
     * Used only to know which cell to redraw when the selection moves.
     */
    private int last_selected_index = -1;

    public void setData(List<String> list, String selectedUrl) {
        if(list != null) {
            dataList.clear();
            dataList.addAll(list);
            if(selectedUrl != null) {
                // indexOf runs on the new list. With a null URL the old index is kept, even if it
                // now points past the end of a shorter list.
                selected_index = list.indexOf(selectedUrl);
            }
        }
    }
    public String getSelectedImage() {
        // The bounds check covers -1 from a missing URL and an index left over from a longer list;
        // either case returns null.
        if(selected_index >= 0 && selected_index < dataList.size()){
            return dataList.get(selected_index);
        } else {
            return null;
        }
    }
    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent,false);
        final ImageViewHolder holder = new ImageViewHolder(view);
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                // Tapping the cell that is already selected does nothing, so a tap never clears
                // the selection.
                if(position != selected_index) {
                    last_selected_index = selected_index;
                    selected_index = position;
                    // For example, moving from 0 to 3 rebinds cell 0, which hides its mark, and
                    // cell 3, which shows it.
                    notifyItemChanged(last_selected_index);
                    notifyItemChanged(selected_index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        String iconUrl = dataList.get(position);
        holder.item_content.setTag(position);
        GlideUtil.loadIcon(holder.iv_bg.getContext(), iconUrl, holder.iv_bg);
        if(position == selected_index) {
            holder.iv_mark.setVisibility(View.VISIBLE);
        } else {
            holder.iv_mark.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder{
        private View item_content;
        private ImageView iv_mark;
        private ImageView iv_bg;
        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            iv_mark = itemView.findViewById(R.id.iv_mark);
            iv_bg = itemView.findViewById(R.id.iv_bg);
        }
    }
}
