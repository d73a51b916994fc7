/*
 * Collects a weather report (a chosen condition, an optional camera photo and free text) and posts
 * it with the device's map location as a multipart form. The condition comes back from
 * WeatherConditionActivity through onActivityResult, which fills the form and enables sending
 * through setSendStatus. The camera app writes the photo to the static fileUri, and the image is
 * then shrunk in place. Once the map is ready, network location updates center the camera and
 * reverse-geocode a locality into address for the upload. The upload runs on OkHttp's thread and
 * returns to the UI through reportRoot.post; on success it clears the form and sets reportSent for
 * finish().
 */
package pl.elnobex.meteo.activities.activities;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.ColorRes;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import pl.elnobex.meteo.R;
import pl.elnobex.meteo.activities.common.Utils;

public class ReportActivity extends AppCompatActivity implements LocationListener {

    /**
     * Request codes that onActivityResult uses to tell the condition picker's result from the
     * camera's.
     */
    static final int REQUEST_CONDITIONS = 1, REQUEST_IMAGE_CAPTURE = 2, REQUEST_IMAGE_GALLERY = 3;

    /**
     * Static, so the capture target outlives a recreated activity while the camera app runs. Its
     * being non-null is what makes send() attach a photo.
     */
    private static Uri fileUri;
    private static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Passed to requestLocationUpdates as the minimum distance in meters and the minimum interval
     * in milliseconds between updates.
     */
    private static final float MIN_DISTANCE = 1000;
    private static final long MIN_TIME = 400;

    private EditText editTextConditions, editTextPhoto;
    private AppCompatEditText editTextDescription;

    private ImageView imageViewCondition, imageViewPhoto, imageViewDescription;

    private Handler handler = new Handler();

    ObjectAnimator colorAnimator;
    ArgbEvaluator colorEvaluator;

    private Button buttonSend, buttonOK;
    private FrameLayout layoutOK;

    /**
     * 1-based ids of the chosen conditions, as returned by WeatherConditionActivity; the first one
     * is sent as phenomenon_id.
     */
    private ArrayList<Integer> conditionIds;

    private ProgressDialog dialog;

    private RelativeLayout reportRoot;

    private GoogleMap map;

    private LocationManager locationManager;

    /**
     * Locality name from the latest location fix; sent as the location field only when not empty.
     */
    private String address;

    /**
     * Set only after the server accepts a report; finish() turns it into the activity result.
     */
    private boolean reportSent = false;

    /**
     * Reuses the single colorAnimator: each call retargets it and animates the view's colorFilter
     * between the two resolved colors through the ArgbEvaluator over 500 ms.
     */
    private void setTintColor(Object target, @ColorRes int fromColor, @ColorRes int toColor) {
        colorAnimator.setTarget(target);
        colorAnimator.setObjectValues(getResources().getColor(fromColor), getResources().getColor(toColor));
        colorAnimator.setDuration(500);
        colorAnimator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // A new report starts without an earlier report's photo; a recreated screen keeps its own.
        if (savedInstanceState == null) {
            fileUri = null;
        }

        reportRoot = (RelativeLayout) findViewById(R.id.reportRoot);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        buttonSend = (Button) findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport(v);
            }
        });

        editTextConditions = (EditText) findViewById(R.id.editTextConditions);
        editTextPhoto = (EditText) findViewById(R.id.editTextPhoto);
        editTextDescription = (AppCompatEditText) findViewById(R.id.editTextDescription);

        imageViewCondition = (ImageView) findViewById(R.id.imageViewConditions);
        imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhoto);
        imageViewDescription = (ImageView) findViewById(R.id.imageViewDescription);

        editTextDescription.addTextChangedListener(new TextWatcher() {
            // 0 for empty text and 1 for non-empty. Comparing with prevChange makes the icon
            // animate only when the text crosses between empty and non-empty. For example, typing
            // "a" into an empty box turns the icon black once, and further typing does nothing.
            int change = 0, prevChange = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    change = 0;
                } else {
                    change = 1;
                }
                if (prevChange != change) {
                    prevChange = change;
                    if (change == 0) {
                        setTintColor(imageViewDescription, R.color.black, R.color.gray);
                    } else {
                        setTintColor(imageViewDescription, R.color.gray, R.color.black);
                    }
                }
            }
        });

        layoutOK = (FrameLayout) findViewById(R.id.layoutOK);
        buttonOK = (Button) findViewById(R.id.buttonOK);

        editTextDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Cancels a pending hideOK run, so focusing again within its 400 ms delay is not
                // undone by it.
                handler.removeCallbacksAndMessages(null);
                if (hasFocus) {
                    // While the description is being edited, the Send button is swapped for OK
                    // over a light gray strip.
                    layoutOK.setBackgroundColor(getResources().getColor(R.color.bg_light_gray));
                    buttonSend.setVisibility(View.GONE);
                    buttonOK.setVisibility(View.VISIBLE);
                } else {
                    hideOK();
                }
            }
        });

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapReport);
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                setUpMap();
            }
        });

        // Runs on every creation; the map's location features still depend on the permission being
        // granted by the time the map is ready.
        checkPermissions();

        colorEvaluator = new ArgbEvaluator();
        // Created with 0 to 0 as its values, which setTintColor replaces on each use.
        colorAnimator = ObjectAnimator.ofObject(imageViewDescription, "colorFilter", colorEvaluator, 0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Clearing focus fires the focus listener, which schedules hideOK so the Send button is
        // back when the user returns.
        editTextDescription.clearFocus();
        super.onPause();
    }

    @Override
    public void finish() {
        // The caller receives result code 200 only when a report went through during this visit;
        // otherwise no result is set here.
        if (reportSent) {
            setResult(200);
        }
        super.finish();
        // Called after super.finish() so the closing slide replaces the default transition.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONDITIONS && resultCode == RESULT_OK) {
            ArrayList<String> conditions = (ArrayList<String>) data.getSerializableExtra("conditions");
            conditionIds = (ArrayList<Integer>) data.getSerializableExtra("ids");
            // An empty selection resets the icon and text and disables sending, since a report
            // needs a condition.
            if (conditions.size() == 0) {
                imageViewCondition.setImageResource(R.mipmap.ic_icon_0);
                editTextConditions.setText("");
                setTintColor(imageViewCondition, R.color.black, R.color.gray);
                buttonSend.setEnabled(false);
            } else {
                // Ids are list position plus one, so idx is the list position of the first chosen
                // condition. For example, id 3 gives idx 2 and the icon named ic_icon_2, looked up
                // by name; idx 0 uses the resource directly.
                int idx = conditionIds.get(0) - 1;
                if (idx == 0) {
                    imageViewCondition.setImageResource(R.mipmap.ic_icon_0);
                } else {
                    imageViewCondition.setImageResource(getResources().getIdentifier("ic_icon_" + idx, "mipmap", getPackageName()));
                }
                StringBuilder stringBuilder = new StringBuilder();
                // For example, ["Rain", "Fog"] builds "Rain, Fog, ", and the substring drops the
                // trailing ", " to give "Rain, Fog".
                for (String condition : conditions) {
                    stringBuilder.append(condition + ", ");
                }
                editTextConditions.setText(stringBuilder.substring(0, stringBuilder.length() - 2));
                setTintColor(imageViewCondition, R.color.gray, R.color.black);
                setSendStatus();
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The camera wrote to the path given in the capture intent; without that URI there is
            // nothing to shrink.
            if (fileUri != null) {
                saveMedia(fileUri.getPath());
                setSendStatus();
            }
        }
    }

    private void setUpMap() {
        // Runs once the map is ready. Without fine location, neither the my-location layer nor
        // location updates start, and sendReport then finds no location.
        if (Utils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            map.setMyLocationEnabled(true);

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Updates from the network provider go to onLocationChanged, at most every 400 ms and
            // 1000 m.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        }
    }

    private void saveMedia(String filePath) {
        // Shrinks the captured image with Utils.resizeBitmap at a 1280 limit and writes it back
        // over the same path, so the upload reads the smaller file.
        Bitmap bitmap = Utils.resizeBitmap(filePath, 1280);
        Utils.saveBitmapToFile(bitmap, filePath);
        editTextPhoto.setText(getString(R.string.attached));
        setTintColor(imageViewPhoto, R.color.gray, R.color.black);
    }

    public void onClickChooseCondition(View view) {
        Intent intent = new Intent(this, WeatherConditionActivity.class);
        // The result arrives in onActivityResult under REQUEST_CONDITIONS.
        startActivityForResult(intent, REQUEST_CONDITIONS);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void onClickTakeAPhoto(View view) {
        // Without storage permission, a tap only asks for permissions again; the user must tap
        // once more after granting.
        if (Utils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Proceeds only when some app can handle the capture intent and Utils returns a target
            // URI; otherwise the tap does nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                fileUri = Utils.getOutputMediaFileUri(this, 1);
                if (fileUri != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } else {
            checkPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    private void checkPermissions() {
        // Asks for fine location and storage together when either coarse location or storage is
        // missing. The runtime request is made only on Android 6.0 (M) and later.
        if (!Utils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                !Utils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }
    }

    public void sendReport(View v) {
        // The coordinates come from the map's my-location layer, so without a fix there is nothing
        // to send.
        if (map.getMyLocation() == null) {
            Snackbar.make(reportRoot, getString(R.string.no_location), Snackbar.LENGTH_SHORT).show();
            return;
        }
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.sending));
        dialog.show();

        // The progress dialog is shown first, and send() runs 300 ms later on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, 300);
    }

    private void send() {
        // Takes the first condition id as text; for example, ids [3] give "3".
        JSONArray array = new JSONArray(conditionIds);
        String phenomenonId = array.optString(0);

        String description = editTextDescription.getText().toString();

        double lat = map.getMyLocation().getLatitude();
        double lng = map.getMyLocation().getLongitude();

        MultipartBuilder mb = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("description", description)
                .addFormDataPart("phenomenon_id", phenomenonId)
                .addFormDataPart("lat", String.valueOf(lat))
                .addFormDataPart("lon", String.valueOf(lng));

        // A non-null fileUri means a photo was taken. The file part comes from
        // Utils.getOutputMediaFile with the same second argument, 1, that created the capture URI,
        // and is sent as image/jpeg.
        if (fileUri != null) {
            File file = Utils.getOutputMediaFile(this, 1);
            mb.addFormDataPart("photo", file.getName(),
                    RequestBody.create(MediaType.parse("image/jpeg"), file));
        }

        if (!TextUtils.isEmpty(address)) {
            mb.addFormDataPart("location", address);
        }

        RequestBody requestBody = mb.build();

        // The endpoint is read from the meteo.report_url system property, falling back to a
        // built-in address.
        Request request = new Request.Builder()
                .url(System.getProperty("meteo.report_url", "https://reports.example/meteo/meteo_now.php"))
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);

        // enqueue runs the call off the main thread and calls back on a background thread, so UI
        // changes are posted to reportRoot.
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("TAG", String.valueOf(e.getMessage()));
                try {
                    // Dismisses the dialog and shows a failure message; the form is kept so the
                    // user can send again.
                    reportRoot.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Snackbar.make(reportRoot, getString(R.string.report_send_failed), Snackbar.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only the status is used, so the body is closed at once.
                response.body().close();
                // An error status fails as an unreachable server does.
                if (!response.isSuccessful()) {
                    onFailure(response.request(), new IOException("Unexpected code " + response));
                    return;
                }
                try {
                    // On success, reportSent is set and the form cleared before the dialog closes.
                    reportRoot.post(new Runnable() {
                        @Override
                        public void run() {
                            reportSent = true;
                            clearUI();
                            dialog.dismiss();
                            Snackbar.make(reportRoot, getString(R.string.report_sent), Snackbar.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Updates are registered only when setUpMap had permission, so the manager may be null
        // here.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Centers the map on the fix at zoom level 15.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), 15);
        map.animateCamera(cameraUpdate);

        // With coarse location granted, updates stop after this first fix.
        if (Utils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationManager.removeUpdates(this);
        }
        // Geocoding runs on each fix and overwrites address, so the locality follows the latest
        // position.
        address = getCompleteAddressString(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }


    /**
     * Asks the Geocoder for one address at the point, localized for the el-GR locale, and returns
     * that address's locality. If the lookup throws, the exception is printed and the initial
     * empty string is returned.
     */
    private String getCompleteAddressString(double lat, double lon) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, new Locale("el", "GR"));
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);

            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i < returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(",");
                }
                strAdd = returnedAddress.getLocality();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAdd;
    }

    private void setSendStatus() {
        // Sending needs only a condition; the photo and description are optional.
        if (editTextConditions.getText().length() != 0) {
            buttonSend.setEnabled(true);
        } else {
            buttonSend.setEnabled(false);
        }
    }

    private void clearUI() {
        imageViewCondition.setImageResource(R.mipmap.ic_icon_0);
        // Sets the gray filters directly, without animation. Dropping fileUri below means the next
        // report carries no photo.
        imageViewCondition.setColorFilter(getResources().getColor(R.color.gray));
        imageViewPhoto.setColorFilter(getResources().getColor(R.color.gray));
        imageViewDescription.setColorFilter(getResources().getColor(R.color.gray));
        editTextConditions.setText(null);
        editTextPhoto.setText(null);
        editTextDescription.setText(null);
        fileUri = null;
    }

    public void onClickHideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // Hides the keyboard, then swaps OK back to Send after the same delay used when focus is
        // lost.
        imm.hideSoftInputFromWindow(editTextDescription.getWindowToken(), 0);
        hideOK();
    }

    private void hideOK() {
        // After 400 ms, restores Send, hides OK and clears focus. The focus listener cancels this
        // run if the field regains focus first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutOK.setBackground(null);
                buttonSend.setVisibility(View.VISIBLE);
                buttonOK.setVisibility(View.GONE);
                editTextDescription.clearFocus();
            }
        }, 400);
    }
}
