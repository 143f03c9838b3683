package com.camera.function.main.ui;

/** Names of the camera preferences for the picture and video sizes of each camera. */
public final class PrefKeys {

    public static String frontPictureSizeKey() {
        return "front_camera_picture_size";
    }

    public static String backPictureSizeKey() {
        return "rear_camera_picture_size";
    }

    public static String frontVideoSizeKey() {
        return "front_camera_video_size";
    }

    public static String backVideoSizeKey() {
        return "rear_camera_video_size";
    }
}
