package com.camera.function.main.filter.helper;

/**
 * The filters of the filter list: the store tile, the unfiltered original, the built-in filters,
 * then one type per LUT pack, whose LUTs FilterHelper.getLutFilterTypes lists.
 */
public enum FilterType {
    STORE, ORIGINAL,
    PINK, ROCOCO, ROSY, NATURE, COLOR, GRAY_SCALE, ROMANCE, NOSTALGIA, SAKURA, URBAN,
    REFRACTION, TOASTER, SUNSET, REMINISCENCE, SUNRISE, VIGNETTE, CRAYON, WALDEN, SUNDOWN, PRINTING,
    VALENCIA, HELSINKI, CLEAN, ATHENS, INKWELL, FIJI, BLACK_CAT, BLACK_WHITE, GRASS, LOLITA,
    LUT_OUTSIDE_R, LUT_BLACKWHITE, LUT_LIFE, LUT_PORTRAIT_B, LUT_PORTRAIT_M, LUT_SEASIDE_A,
    LUT_FOODIE_A, LUT_STILLLIFE_C, LUT_ARCHITECTURE_M, LUT_OUTSIDE_V, LUT_SEASON
}
