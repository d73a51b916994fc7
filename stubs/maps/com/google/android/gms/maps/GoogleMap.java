/*
 * Stand-in for Google Maps' GoogleMap, which needs the Play services app and its renderer. The map
 * is a plain view: markers are child views placed by a Web Mercator projection around the camera,
 * a tap on a marker opens its info window (title and snippet), a tap on the empty map closes it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    final FrameLayout view;
    private final TextView infoWindow;
    private final List<Marker> markers = new ArrayList<>();
    private Marker infoWindowMarker;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private float touchX, touchY;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;

    GoogleMap(Context context) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xD8));
        infoWindow = new TextView(context);
        infoWindow.setBackgroundColor(Color.WHITE);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setVisibility(View.GONE);
        view.addView(infoWindow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setOnTouchListener((v, event) -> {
            touchX = event.getX();
            touchY = event.getY();
            return false;
        });
        view.setOnClickListener(v -> {
            if (infoWindowMarker != null) {
                Marker marker = infoWindowMarker;
                showInfoWindow(null);
                if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(marker);
            }
            if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(touchX, touchY));
        });
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The device's last known network location while the my-location layer is on, else null. */
    public Location getMyLocation() {
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        return myLocationEnabled ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        place();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(view.getContext(), options);
        marker.setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                showInfoWindow(marker);
                animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
            }
        });
        markers.add(marker);
        view.addView(marker, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return marker;
    }

    public void clear() {
        for (Marker marker : markers) view.removeView(marker);
        markers.clear();
        showInfoWindow(null);
    }

    private void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindow.setVisibility(marker == null ? View.GONE : View.VISIBLE);
        if (marker != null) {
            infoWindow.setText(marker.getTitle() + "\n" + marker.getSnippet());
            infoWindow.bringToFront();
        }
    }

    private double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    /** Web Mercator pixel coordinates of a point at the current zoom. */
    private double[] world(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return new double[]{(latLng.longitude + 180) / 360 * worldSize(),
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize()};
    }

    private LatLng fromScreen(float x, float y) {
        double[] center = world(target);
        double worldX = center[0] + x - view.getWidth() / 2f;
        double worldY = center[1] + y - view.getHeight() / 2f;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize())))),
                worldX / worldSize() * 360 - 180);
    }

    /**
     * Puts each marker's bottom centre, and the info window above it, on its point. Runs on each
     * layout pass, which an added marker or a new info window text asks for, and camera move.
     */
    private void place() {
        double[] center = world(target);
        for (Marker marker : markers) {
            double[] point = world(marker.getPosition());
            marker.setTranslationX((float) (point[0] - center[0] + view.getWidth() / 2f - marker.getWidth() / 2f));
            marker.setTranslationY((float) (point[1] - center[1] + view.getHeight() / 2f - marker.getHeight()));
        }
        if (infoWindowMarker != null) {
            infoWindow.setTranslationX(infoWindowMarker.getTranslationX());
            infoWindow.setTranslationY(infoWindowMarker.getTranslationY() - infoWindow.getHeight());
        }
    }
}
