/*
 * Shows weather reports as map markers and lets the user open a report's photo. onCreateView sets
 * up a bitmap cache and the map callbacks. Once the map is ready, the camera moves once to the
 * user's location if the permission is granted. showDataOnMap stores a JSON array and builds
 * markers in the same order, so a marker click finds its entry by position and fills the title,
 * image URL and description panel. A tap on the image button takes the bitmap from the cache or
 * downloads it with OkHttp, then opens ImageActivity on the UI thread.
 */
package pl.elnobex.meteo.activities.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.meteo.R;
import pl.elnobex.meteo.activities.activities.ImageActivity;
import pl.elnobex.meteo.activities.activities.MainActivity;
import pl.elnobex.meteo.activities.common.Animator;
import pl.elnobex.meteo.activities.common.Utils;
import pl.elnobex.meteo.activities.dialogs.MessageDialog;

public class MainFragment extends Fragment implements LocationListener {

    /**
     * These are the minimum time in milliseconds and the minimum distance in meters between
     * location updates. The first fix removes the updates, so they matter only until then.
     */
    private static final long MIN_TIME = 400;
    private static final float MIN_DISTANCE = 1000;

    private LocationManager locationManager;
    private GoogleMap map;
    private View rootView;
    private ImageButton imageButton;
    private String title;
    private String imageUrl;
    private JSONArray dataArray;
    /**
     * The cache is static but is created again in every onCreateView, so bitmaps cached by an
     * earlier view are dropped.
     */
    public static LruCache<String, Bitmap> bitmapLruCache;
    private ProgressDialog progressDialog;
    private ArrayList<Marker> markers = new ArrayList<>();
    private CardView cardViewDesc;
    private TextView textViewDesc;
    /**
     * Read with phenomenon_id minus 1, clamped to 0 to 12, so entries 0 to 12 are used.
     */
    private static String[] conditions;

    public static MainFragment newInstance () {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_main, container, false);

        conditions = getResources().getStringArray(R.array.weather_conditions);

        // maxMemory is in bytes, and dividing by 1024 gives KB. A 192 MB heap gives 196608 KB, and
        // a sixth of that is a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 6;

        bitmapLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in KB to match the cache limit. A 1000×1000 ARGB_8888 bitmap
                // counts as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };

        final Button buttonCreateReport = (Button) rootView.findViewById(R.id.buttonCreateReport);

        // map stays null until onMapReady runs, so until then showUserLocation and showDataOnMap
        // add nothing to the map.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady (GoogleMap googleMap) {
                map = googleMap;
                // Called here because showUserLocation does nothing while map is null.
                showUserLocation();

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick (Marker marker) {
                        // The placeholder and empty text are set before the lookup, so a marker
                        // with no entry never shows the previous marker's content.
                        imageButton.setImageResource(R.drawable.ic_placeholder);
                        textViewDesc.setText("");

                        // The marker's position in markers matches its entry in dataArray because
                        // showDataOnMap adds exactly one element per entry. A marker that is not
                        // found gives -1, and opt returns null, so the panel stays reset.
                        JSONObject jsonObject = (JSONObject) dataArray.opt(markers.indexOf(marker));

                        if (jsonObject != null) {
                            // IDs 1 to 13 map to 0 to 12. A missing ID reads as 0, which becomes
                            // -1 and is clamped to 0. An ID of 14 becomes 13 and also falls back
                            // to 0.
                            int phenomenonId = jsonObject.optInt("phenomenon_id") - 1;
                            if (phenomenonId < 0 || phenomenonId > 12) {
                                phenomenonId = 0;
                            }
                            title = conditions[phenomenonId];
                            imageUrl = jsonObject.optString("image");
                            String desc = jsonObject.optString("description");

                            if (!TextUtils.isEmpty(imageUrl)) {
                                Animator.fadeIn(imageButton, null);
                            } else {
                                Animator.fadeOut(imageButton, null);
                            }

                            if (!TextUtils.isEmpty(desc)) {
                                Animator.fadeIn(cardViewDesc, null);
                                textViewDesc.setText(desc);
                            } else {
                                Animator.fadeOut(cardViewDesc, null);
                            }
                        }

                        // The create-report button's right margin moves to 100 dp, and its other
                        // margins stay at the standard margin. Returning false keeps the map's
                        // default marker behavior, which centers the marker and shows its info
                        // window.
                        Animator.animateMarginRight(buttonCreateReport, Utils.dipToPx(getActivity(), 100), (int) getResources().getDimension(R.dimen.margin_standard));

                        return false;
                    }
                });

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick (LatLng latLng) {
                        // A map click and a closed info window both hide the image and description
                        // and return the button to the standard margin.
                        Animator.fadeOut(imageButton, null);
                        Animator.fadeOut(cardViewDesc, null);
                        Animator.animateMarginRight(buttonCreateReport, (int) getResources().getDimension(R.dimen.margin_standard), (int) getResources().getDimension(R.dimen.margin_standard));
                    }
                });

                map.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                    @Override
                    public void onInfoWindowClose (Marker marker) {
                        Animator.fadeOut(imageButton, null);
                        Animator.fadeOut(cardViewDesc, null);
                        Animator.animateMarginRight(buttonCreateReport, (int) getResources().getDimension(R.dimen.margin_standard), (int) getResources().getDimension(R.dimen.margin_standard));
                    }
                });
            }
        });

        // These views are looked up after getMapAsync is called, but the click listeners read the
        // fields only when an event arrives.
        imageButton = (ImageButton) rootView.findViewById(R.id.imageButtonImage);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Uses imageUrl from the last marker click.
                loadImage(imageUrl);
            }
        });

        cardViewDesc = (CardView) rootView.findViewById(R.id.cardViewDesc);
        textViewDesc = (TextView) rootView.findViewById(R.id.textViewDesc);

        return rootView;
    }

    @Override
    public void onDestroyView () {
        // locationManager is set only after showUserLocation has requested updates. Removing them
        // here stops callbacks once the view is gone.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach () {
        super.onDetach();
    }

    /**
     * A key that is already cached keeps its first bitmap, and a null key is ignored.
     */
    public void addBitmapToMemoryCache (String key, Bitmap bitmap) {
        if (key != null) {
            if (getBitmapFromMemCache(key) == null) {
                bitmapLruCache.put(key, bitmap);
            }
        }
    }

    /**
     * A null key returns null without reaching the LruCache, which rejects null keys.
     */
    public Bitmap getBitmapFromMemCache (String key) {
        return (key == null) ? null : bitmapLruCache.get(key);
    }

    /**
     * Both the fine-location permission and a ready map are needed; otherwise nothing happens.
     * Updates come from the network provider.
     */
    public void showUserLocation () {
        if (Utils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (map != null) {
                map.setMyLocationEnabled(true);

                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            }
        }
    }

    @Override
    public void onLocationChanged (Location location) {
        // The first fix moves the camera to zoom 10, then updates are removed, so each
        // showUserLocation call gives at most one camera move.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 10);
        map.animateCamera(cameraUpdate);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged (String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled (String provider) { }

    @Override
    public void onProviderDisabled (String provider) { }

    /**
     * The array is stored even while map is null, so marker clicks can still read it. Clearing
     * both the map and markers starts the positions again at 0.
     */
    public void showDataOnMap (JSONArray dataArray) {
        this.dataArray = dataArray;
        if (map != null) {
            markers.clear();
            map.clear();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    JSONObject object = (JSONObject) dataArray.get(i);
                    Date date = new Date();
                    try {
                        // If the date does not parse, date stays at the current time and the
                        // snippet shows that time.
                        date = MainActivity.simpleDateFormatJsonDate.parse(object.optString("date"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    int phenomenonId = object.optInt("phenomenon_id") - 1;
                    if (phenomenonId < 0 || phenomenonId > 12) {
                        phenomenonId = 0;
                    }

                    // A missing lat or lon throws JSONException, so that entry gets no marker, only a
                    // null in markers that keeps marker positions equal to data positions.
                    LatLng latLng = new LatLng(object.getDouble("lat"), object.getDouble("lon"));
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng);
                    // The icon is looked up by name in mipmap. For example, phenomenon_id 3 gives
                    // index 2 and the name ic_icon_2.
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier("ic_icon_" + phenomenonId, "mipmap", getContext().getPackageName())));
                    markerOptions.title(conditions[phenomenonId]);
                    markerOptions.snippet(dateFormat.format(date));
                    Marker marker = map.addMarker(markerOptions);
                    markers.add(marker);
                } catch (JSONException e) {
                    e.printStackTrace();
                    markers.add(null);
                }
            }
        }
    }

    /**
     * Passes the title and imageUrl fields set by the last marker click or download to
     * ImageActivity, with a slide transition.
     */
    private void openImage () {
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("imageUrl", imageUrl);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    /**
     * Any exception while creating or showing the dialog is ignored, so no loader may appear.
     */
    private void showLoader () {
        try {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.getting_data));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) { }
    }

    /**
     * Calling this with no dialog shown throws a NullPointerException, which is caught, so the
     * call is harmless.
     */
    private void hideLoader () {
        try {
            progressDialog.dismiss();
            progressDialog = null;
        } catch (Exception e) { }
    }

    private void showErrorMessage () {
        final MessageDialog messageDialog = new MessageDialog(
                getString(R.string.error),
                getString(R.string.connection_error_message),
                getString(R.string.ok));
        // Shown through the activity's platform FragmentManager because MessageDialog extends
        // android.app.DialogFragment.
        messageDialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * A cache hit opens the image at once. A miss shows the loader and downloads in the
     * background.
     */
    private void loadImage (final String url) {
        Bitmap bitmap = getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageUrl = url;
            openImage();
        } else {
            showLoader();

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // OkHttp runs these callbacks on a background thread, so openImage is posted to
            // rootView.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    hideLoader();
                    showErrorMessage();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // On a non-successful status nothing is cached or opened: it fails as an unreachable
                    // server does.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        // Calling onFailure directly hides the loader and shows the error dialog.
                        onFailure(response.request(), new IOException("Unexpected code " + response));
                        return;
                    }

                    InputStream inputStream = response.body().byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // Content that is not an image fails the same way.
                    if (bitmap == null) {
                        onFailure(response.request(), new IOException("Not an image: " + url));
                        return;
                    }

                    // The bitmap is cached before the image opens, so a second tap on the same URL
                    // skips the download.
                    addBitmapToMemoryCache(url, bitmap);
                    imageUrl = url;
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            openImage();
                        }
                    });
                    hideLoader();
                }
            });
        }
    }

}
