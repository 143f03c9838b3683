package com.image.singleselector.entry;

/**
 * One photo or video of the media store: its file, DATE_ADDED in seconds, display name and, for a
 * video, its duration in milliseconds (0 for a photo).
 */
public class Image {
    public String path;
    public long time;
    public String name;
    public long duration;

    public Image(String path, long time, String name, long duration) {
        this.path = path;
        this.time = time;
        this.name = name;
        this.duration = duration;
    }
}
