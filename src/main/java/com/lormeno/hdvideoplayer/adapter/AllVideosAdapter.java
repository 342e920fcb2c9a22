/*
 * Lists individual videos, each with a Glide thumbnail, a name and a duration, and supports
 * opening one video or marking several. A long click enters selection mode and selects that row.
 * While in that mode, each click toggles the item's selected flag, its silver or transparent
 * background and the shared count, and every change is reported through onFileChecked. Outside
 * selection mode a click is reported through onFileClicked. Both selectedCount and selectionMode
 * are static, so all instances share one selection state, and the selected flag itself lives on
 * each VideoItem.
 */
package com.lormeno.hdvideoplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lormeno.hdvideoplayer.R;
import com.lormeno.hdvideoplayer.model.VideoFolder;
import com.lormeno.hdvideoplayer.listener.VideoSelectionListener;
import com.lormeno.hdvideoplayer.fragments.AllVideoFragment;
import com.lormeno.hdvideoplayer.view.AllHdVideosActivity;

import java.util.List;

public class AllVideosAdapter extends RecyclerView.Adapter {

    /**
     * Public and static; bind reads it and ends selection mode when it is zero or below, so
     * resetting it elsewhere takes effect on the next bind.
     */
    public static int selectedCount = 0;
    private Context context;
    private List<VideoFolder.VideoItem> videos;
    private AllVideoFragment fragment;
    private VideoSelectionListener listener ;
    /**
     * Static like the count, so a long click in one instance puts every instance into selection
     * mode.
     */
    private static boolean selectionMode = false ;

    public AllVideosAdapter(AllVideoFragment baseFragment, Context context, List<VideoFolder.VideoItem> videos) {
        this.fragment = baseFragment;
        this.context = context;
        this.videos = videos;
        // The context must be an AllHdVideosActivity or this cast throws; that activity receives
        // every click and check.
        this.listener = (AllHdVideosActivity) context ;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    public VideoViewHolder createVideoHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list, null);
        return new VideoViewHolder(itemView);
    }

    public void bindVideo(final VideoViewHolder holder, final int position) {
        // Glide loads the thumbnail from the file path, center-cropped, and shows the folder icon
        // until the frame is ready.
        Glide.with(context).load(videos.get(position).path)
                .centerCrop().placeholder(R.drawable.folder_icon).into(holder.thumbnail);
        holder.nameView.setText(videos.get(position).getName());

        if(selectedCount <= 0)
            selectionMode = false ;

        // The background follows the item's stored flag, so a recycled row shows the right
        // selection state.
        if(videos.get(position).isSelected())
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.silver));
        else
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
        holder.durationView.setText(videos.get(position).duration);
        // Both listeners capture the bound position, so they act on the item that was in this row
        // when it was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: a long click on row 2 gives count 1 and turns selection mode on; a click
                // on row 5 gives 2; a click on row 2 gives 1; a click on row 5 gives 0 and ends
                // selection mode, so the next click opens a video.
                if(selectionMode){
                    if (videos.get(position).isSelected()) {
                        videos.get(position).setSelected(false);
                        selectedCount--;
                        if(selectedCount <= 0) {
                            // The count is pinned at zero before selection mode ends, so a later
                            // long click starts again from one.
                            selectedCount = 0 ;
                            selectionMode = false ;
                        }
                        listener.onFileChecked(fragment , position , false);
                        holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
                    } else {
                        selectedCount++;
                        videos.get(position).setSelected(true);
                        listener.onFileChecked(fragment ,  position, true);
                        holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.silver));
                    }

                }else{
                    // A plain click clears any leftover highlight on the row before the listener
                    // hears of the click.
                    holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
                    listener.onFileClicked(fragment , position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long click only starts selection, and once selection mode is on it does
                // nothing; returning true consumes it so no click follows.
                if(!selectionMode){
                    selectedCount ++ ;
                    selectionMode = true ;
                    videos.get(position).setSelected(true);
                    listener.onFileChecked(fragment , position , true);
                    holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.silver));
                }
                return true;
            }
        });


    }

    class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameView, durationView;

        VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivVideoThumb);
            nameView = itemView.findViewById(R.id.tvVideoName);
            durationView = itemView.findViewById(R.id.tvVideoDuration);
        }
    }
}
