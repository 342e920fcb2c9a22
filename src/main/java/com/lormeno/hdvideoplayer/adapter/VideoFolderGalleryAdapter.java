/*
 * Shows the videos of a single folder, each with a Glide thumbnail, a name and a duration, and
 * lets the user open one video or mark several. Selection starts with a long click. After that,
 * each click toggles the VideoItem's selected flag, the silver or transparent background and the
 * static selectedCount, and reports the change through onFileChecked; a click outside selection
 * mode goes to onFileClicked. selectionMode belongs to each instance, but all instances share the
 * count, and each bind ends selection mode once the count is zero or below.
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
import com.lormeno.hdvideoplayer.fragments.VideoFolderGalleryFragment;

import java.util.ArrayList;

public class VideoFolderGalleryAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<VideoFolder.VideoItem> videos;
    /**
     * Per instance; it is set by a long click and cleared when the count reaches zero.
     */
    private boolean selectionMode = false;
    private VideoFolderGalleryFragment fragment;
    /**
     * Static and public, so one count spans every instance; bind uses it to drop out of selection
     * mode.
     */
    public static int selectedCount = 0;
    private VideoSelectionListener listener ;


    public VideoFolderGalleryAdapter(VideoFolderGalleryFragment baseFragment, Context context, ArrayList<VideoFolder.VideoItem> videos) {
        this.context = context;
        this.fragment = baseFragment;
        this.videos = videos;
        // The context must implement VideoSelectionListener or this cast throws; it receives opens
        // and checks together with the owning fragment.
        listener = (VideoSelectionListener) context ;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoFolderGalleryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    public VideoFolderGalleryViewHolder createVideoHolder(ViewGroup parent, int viewType) {
        // Uses the same row layout and view ids as the all-videos list; viewType plays no part in
        // the layout.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list, null);
        return new VideoFolderGalleryViewHolder(itemView);
    }

    public void bindVideo(final VideoFolderGalleryViewHolder holder, final int position) {
        // The thumbnail is loaded by Glide from the video's path, cropped to fill the view, with
        // the folder icon shown while loading.
        Glide.with(context).load(videos.get(position).path)
                .centerCrop().placeholder(R.drawable.folder_icon).into(holder.thumbnail);
        holder.nameView.setText(videos.get(position).getName());

        if (selectedCount <= 0)
            selectionMode = false;

        // The colour follows the stored flag, so a recycled row shows its own item's selection.
        if (videos.get(position).isSelected())
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.silver));
        else
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));

        // The item's duration goes into the tvVideoDuration view.
        holder.durationView.setText(videos.get(position).duration);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with two items selected, clicking one selected row drops the count to 1
                // and keeps selection mode on; clicking the other drops it to 0, pins it there and
                // ends the mode, so the next click goes to onFileClicked.
                if (selectionMode) {
                    if (videos.get(position).isSelected()) {
                        videos.get(position).setSelected(false);
                        selectedCount--;
                        if (selectedCount <= 0) {
                            selectedCount = 0;
                            selectionMode = false;
                        }
                        listener.onFileChecked(fragment , position , false);
                        holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
                    } else {
                        selectedCount++;
                        videos.get(position).setSelected(true);
                        listener.onFileChecked(fragment , position , true) ;
                        holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.silver));
                    }

                } else {
                    // Outside selection mode, the row is reset to transparent before the listener
                    // is told of the click.
                    holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
                    listener.onFileClicked(fragment , position) ;
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only a long click made outside selection mode selects the row and starts the
                // mode; returning true consumes the event, so the click listener does not run as
                // well.
                if (!selectionMode) {
                    selectedCount++;
                    selectionMode = true;
                    videos.get(position).setSelected(true);
                    listener.onFileChecked(fragment , position , true);
                    holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.silver));
                }
                return true;
            }
        });


    }

    /**
     * Holds the thumbnail, name and duration views of one row, looked up once when the holder is
     * created.
     */
    class VideoFolderGalleryViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameView,durationView;

        VideoFolderGalleryViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivVideoThumb);
            nameView = itemView.findViewById(R.id.tvVideoName);
            durationView = itemView.findViewById(R.id.tvVideoDuration);

        }
    }
}
