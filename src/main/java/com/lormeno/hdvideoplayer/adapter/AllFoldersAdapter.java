/*
 * Shows one row per video folder, with the folder's name and a video count, and lets the user open
 * a folder or mark several folders. A plain click opens the folder through the hosting activity. A
 * long click starts selection mode, and after that each click toggles a folder's selected flag,
 * its silver or transparent row background and the shared selectedCount. Every open or check goes
 * to the activity, acting as VideoSelectionListener, together with the fragment that owns the
 * list. selectedCount is static and public, and each bind ends selection mode once the count has
 * dropped to zero or below.
 */
package com.lormeno.hdvideoplayer.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormeno.hdvideoplayer.R;
import com.lormeno.hdvideoplayer.model.VideoFolder;
import com.lormeno.hdvideoplayer.listener.VideoSelectionListener;
import com.lormeno.hdvideoplayer.view.AllHdVideosActivity;

import java.util.ArrayList;

public class AllFoldersAdapter extends RecyclerView.Adapter {

    private AllHdVideosActivity activity;
    private ArrayList<VideoFolder> folders ;
    private Fragment fragment ;
    /**
     * Static, so every instance of this adapter shares one count; it grows with each selection and
     * shrinks with each deselection.
     */
    public static int selectedCount = 0 ;
    /**
     * Per instance; it is set by a long click and cleared when the count falls to zero or below.
     */
    private boolean selectionMode = false ;
    private VideoSelectionListener listener ;

    public AllFoldersAdapter(Fragment baseFragment, Context context, ArrayList<VideoFolder> folders) {
        // The context must be an AllHdVideosActivity or this cast throws; the same activity also
        // receives every open and check as the listener.
        activity = (AllHdVideosActivity) context;
        this.folders = folders ;
        listener = activity ;
        this.fragment = baseFragment ;
    }

    // A distinct view type per position keeps holders from being reused across rows.
    @Override
    public int getItemViewType(int position) {
        return position ;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, which returns RecyclerView.NO_ID, so rows have no stable
        // ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderHolder(parent, viewType);
    }

    public FolderViewHolder createFolderHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, and RecyclerView attaches the view itself; viewType, which
        // here equals the position, plays no part in the layout.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_folder_list, null);
        return new FolderViewHolder(itemView);
    }

    public void bindFolder(final FolderViewHolder holder, final int position) {

        if(folders.size()>0){
            // The index comes from the holder, not from the position argument; the listeners below
            // capture it, so they act on the folder that sat in this row when it was bound.
            final int index = holder.getPosition();

            // A folder with no videos gets no text and no listeners.
            if(folders.get(index).getVideos().size()>0){
                holder.nameView.setText(folders.get(index).getName());
                // The count picks the suffix: 3 videos gives " Videos" and a single video gives "
                // Video"; the format string from resources places both values.
                if (folders.get(index).getVideos().size() > 1) {
                    holder.sizeView.setText(String.format(activity.getString(R.string.video_folder_size_format), folders.get(index).getVideos().size(), " Videos"));
                } else {
                    holder.sizeView.setText(String.format(activity.getString(R.string.video_folder_size_format), folders.get(index).getVideos().size(), " Video"));
                }

                // With nothing selected, the row is cleared to transparent and selection mode
                // ends, so a plain click opens folders again.
                if(selectedCount <= 0) {
                    holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.colorTransparent));
                    selectionMode = false;
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Outside selection mode a click opens the folder; inside it, the click
                        // toggles the folder's selected flag, updates the count and recolours the
                        // row.
                        if (!selectionMode) {
                            listener.onFolderOpened(fragment, index);
                        } else {
                            if (folders.get(index).selected) {
                                selectedCount--;
                                // Leaving selection mode on the last deselection means the next
                                // click opens a folder instead of checking it.
                                if(selectedCount <= 0) {
                                    selectionMode = false;
                                }
                                folders.get(index).selected = false;
                                listener.onFolderChecked(fragment, index, false);
                                holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.colorTransparent));
                            } else {
                                selectedCount++;
                                folders.get(index).selected = true;
                                listener.onFolderChecked(fragment, index, true);
                                holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.silver));
                            }

                        }
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Only the first long click starts selection, and later long clicks change
                        // nothing; returning true consumes the event, so the click listener does
                        // not also run.
                        if (!selectionMode) {
                            selectionMode = true;
                            selectedCount++;
                            folders.get(index).selected = true;
                            listener.onFolderChecked(fragment, index, true);
                            holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.silver));
                        }
                        return true;
                    }
                });
            }

        }
    }

    /**
     * Caches the three child views of a row so binding avoids repeated lookups.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameView, sizeView;

        FolderViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivVideoFolderThumb);
            nameView = itemView.findViewById(R.id.tvFolderName);
            sizeView = itemView.findViewById(R.id.tvFolderVideoSize);

        }
    }
}
