/*
 * Holds what the folder list and the video lists show: a folder with its videos, and the nested
 * VideoItem for each video. Both are plain holders with public fields and setters, and no logic
 * except VideoItem.getName. VideoItem is Serializable, so a list of them can travel in the
 * player's intent extras. VideoFolder does not implement Serializable.
 */
package com.lormeno.hdvideoplayer.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One MediaStore bucket: its display name, the directory of its first video, and its videos.
 */
public class VideoFolder {
    /**
     * getName and getFolderName both return this same field.
     */
    public String name;
    public String path;
    public boolean selected;
    public ArrayList<VideoItem> videos = new ArrayList<>();
    private String sizeText;
    /**
     * Boxed, so it stays null until setSize is called.
     */
    private Long size;

    public ArrayList<VideoItem> getVideos() {
        return videos;
    }

    public String getName() {
        return name;
    }

    public String getFolderName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * One MediaStore video row. data is the DATA column and path the file on disk; a rename moves
     * both.
     */
    public static class VideoItem implements Serializable {
        /**
         * Every field is a String, a primitive or a Long, so the whole item serializes into the
         * player's intent.
         */
        public String title;
        public String path;
        public String duration;
        private String data;
        private long id;
        private String date;
        private String resolution;
        private Long size;
        private String sizeText;
        private String mimeType;
        private boolean selected;

        /**
         * Leaves every field null, zero or false; set path before calling getName.
         */
        public VideoItem() {
        }

        public VideoItem(String title, String data, long id, String duration, String sizeText,
                         String resolution, String date, Long size, String mimeType) {
            this.title = title;
            this.data = data;
            // path starts equal to data. AllVideoFragment.renameVideo sets both, so they stay
            // equal after a rename.
            this.path = data;
            this.id = id;
            this.duration = duration;
            this.sizeText = sizeText;
            this.resolution = resolution;
            this.date = date;
            this.size = size;
            this.mimeType = mimeType;
        }

        /**
         * The file name of the video on disk, with its extension.
         */
        public String getName() {
            // Takes the last path segment, so "/storage/Movies/a.mp4" gives "a.mp4". path must not
            // be null, because new File(null) throws NullPointerException.
            return new File(path).getName();
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public long getSize() {
            // Unboxes the Long, so size must have been set to a non-null value before this is
            // called.
            return size;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public void setSizeText(String sizeText) {
            this.sizeText = sizeText;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
