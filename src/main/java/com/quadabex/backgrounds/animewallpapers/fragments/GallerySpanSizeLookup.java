package com.quadabex.backgrounds.animewallpapers.fragments;

import app.wallpaper.model.Category;

import androidx.recyclerview.widget.GridLayoutManager;

public final class GallerySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    GallerySpanSizeLookup() {
    }

    // Grid items take one of the three columns, all other rows span the full width.
    @Override
    public int getSpanSize(int i) {
        // 3 must equal the span count set in GalleryFragment, or full-width rows will not fill a
        // whole row.
        return Category.Companion.isWallpaperPosition(i) ? 1 : 3;
    }
}
