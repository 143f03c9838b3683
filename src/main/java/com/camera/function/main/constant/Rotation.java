package com.camera.function.main.constant;

/** A preview frame's rotation, in quarter turns clockwise. */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        return ordinal() * 90;
    }

    public static Rotation fromInt(int degrees) {
        return values()[(degrees / 90) % 4];
    }
}
