/*
 * Stand-in for Google Maps' Marker: a small view on the stand-in map showing its icon, with its
 * title as content description.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.widget.ImageView;

public final class Marker extends ImageView {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(Context context, MarkerOptions options) {
        super(context);
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        setImageResource(options.icon.resourceId);
        setContentDescription(title);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
