package com.camera.function.main.sticker.data;

/**
 * The stickers and effects the camera can draw.
 */
public final class EffectModel {

    /**
     * One chosen sticker: its id, the folder it was unpacked into, its name and its kind
     * ("effect" for the stickers).
     */
    public static final class EffectInfo {
        public final String id;
        public final String path;
        public final String name;
        public final String type;

        public EffectInfo(String id, String path, String name, String type) {
            this.id = id;
            this.path = path;
            this.name = name;
            this.type = type;
        }
    }
}
