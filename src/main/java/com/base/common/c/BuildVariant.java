package com.base.common.c;

/**
 * Tells the builds of the shared code apart by their package name. Prime builds are the editor
 * apps that sell the monthly prime upgrade; trial builds carry neither ads nor the upgrade entry.
 */
public final class BuildVariant {

    public static boolean isPrimeBuild(String packageName) {
        return "com.nice.photo.editor".equals(packageName)
                || "com.photo.collage.photo.grid".equals(packageName);
    }

    public static boolean isTrialBuild(String packageName) {
        return packageName.endsWith(".trial");
    }
}
