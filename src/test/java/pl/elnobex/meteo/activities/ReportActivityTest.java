/*
 * Robolectric tests of the report form, which posts to a MockWebServer whose address the tests put
 * in the meteo.report_url system property. Location and storage permissions are granted before
 * each activity is built. Conditions are chosen by running a real WeatherConditionActivity and
 * passing its result back by hand, positions come from a simulated network location, and outcomes
 * are read from snackbar texts, the sent multipart body, and the activity's result code.
 */
package pl.elnobex.meteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.elnobex.meteo.activities.MainActivityTest.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.elnobex.meteo.R;
import pl.elnobex.meteo.activities.activities.ReportActivity;
import pl.elnobex.meteo.activities.activities.WeatherConditionActivity;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private final MockWebServer server = new MockWebServer();
    private ReportActivity activity;

    /** The device's media store, which takes a camera's output file into its index below target 30. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the remaining methods give empty
            // answers.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void start() throws Exception {
        server.start();
        // Set before the activity is built, so every send goes to the mock server.
        System.setProperty("meteo.report_url", server.url("/meteo/meteo_now.php").toString());
        // Granted before setupActivity, so the activity is created already holding these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(ReportActivity.class);
        // Runs the work the activity posted while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        System.clearProperty("meteo.report_url");
    }

    /** Picks the condition at the position in WeatherConditionActivity and hands its result back. */
    private void chooseCondition(int position) {
        // Tapping the condition field starts WeatherConditionActivity; its intent is taken from
        // the shadow and used to build that activity directly.
        activity.findViewById(R.id.editTextConditions).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WeatherConditionActivity conditions = Robolectric.buildActivity(WeatherConditionActivity.class, intent).setup().get();
        Button buttonSave = conditions.findViewById(R.id.buttonSave);
        // Save stays disabled until a row has been chosen.
        assertFalse(buttonSave.isEnabled());
        ListView listView = conditions.findViewById(R.id.listView);
        listView.performItemClick(null, position, position);
        // The clicked row must now draw with the grey highlight.
        assertEquals(activity.getResources().getColor(R.color.bg_light_gray),
                ((ColorDrawable) listView.getAdapter().getView(position, null, listView).getBackground()).getColor());
        buttonSave.performClick();
        assertTrue(conditions.isFinishing());
        // The result code and data are handed back by hand; the two activities are not linked any
        // other way here.
        shadowOf(activity).receiveResult(intent, shadowOf(conditions).getResultCode(), shadowOf(conditions).getResultIntent());
    }

    private boolean snackbarShows(int text) {
        ArrayList<View> views = new ArrayList<>();
        // Snackbars are found by their text anywhere in the decor view.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    private void fixLocation() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.25);
        location.setLongitude(21.5);
        // This position, 52.25 and 21.5, is what the sent lat and lon fields must carry.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenConditionFillsItsRowAndEnablesSend() {
        chooseCondition(5);
        // Position 5 shows as Rain, and choosing a condition is enough to enable send.
        assertEquals("Rain", ((EditText) activity.findViewById(R.id.editTextConditions)).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonSend).isEnabled());
    }

    @Test
    public void cameraPhotoIsResizedAndAttached() throws Exception {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers a fake camera so the capture intent resolves and the activity can start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.editTextPhoto).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The output file comes from EXTRA_OUTPUT, the URI the activity handed to the camera.
        File file = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Writing the file plays the camera's part. 2000×1500 scales by 1280 / 2000 = 0.64 to
        // 1280×960, capping the longer side at 1280.
        ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.attached), ((EditText) activity.findViewById(R.id.editTextPhoto)).getText().toString());
        BufferedImage photo = ImageIO.read(file);
        assertEquals(1280, photo.getWidth());
        assertEquals(960, photo.getHeight());

        activity.finish();
        // A fresh form must not carry the old photo over: its request has no photo part, even
        // though report.jpg is still on disk.
        activity = Robolectric.setupActivity(ReportActivity.class);
        server.enqueue(new MockResponse());
        fixLocation();
        chooseCondition(0);
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> snackbarShows(R.string.report_sent));
        assertFalse(server.takeRequest().getBody().readUtf8().contains("name=\"photo\""));
    }

    @Test
    public void sendWithoutLocationSendsNothing() {
        chooseCondition(0);
        activity.findViewById(R.id.buttonSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a location, the send stops at a snackbar and no request reaches the server.
        assertTrue(snackbarShows(R.string.no_location));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void sentReportClearsTheFormAndReturns200() throws Exception {
        server.enqueue(new MockResponse());
        fixLocation();
        // Position 3 is Fog and goes out as phenomenon_id 4, one above its position.
        chooseCondition(3);
        ((EditText) activity.findViewById(R.id.editTextDescription)).setText("Thick fog");
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> snackbarShows(R.string.report_sent));
        String body = server.takeRequest().getBody().readUtf8();
        // Each field is checked as a multipart part with its Content-Length, for example 9 for
        // "Thick fog" and 5 for "52.25".
        for (String field : new String[]{"description\"\r\nContent-Length: 9\r\n\r\nThick fog", "phenomenon_id\"\r\nContent-Length: 1\r\n\r\n4",
                "lat\"\r\nContent-Length: 5\r\n\r\n52.25", "lon\"\r\nContent-Length: 4\r\n\r\n21.5"}) {
            assertTrue(body, body.contains("name=\"" + field));
        }
        // A successful send clears the condition field.
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextConditions)).getText().toString());
        activity.finish();
        // 200 is the result code that makes the main screen load again.
        assertEquals(200, shadowOf(activity).getResultCode());
    }

    @Test
    public void errorStatusShowsFailedAndKeepsTheForm() throws Exception {
        // A 500 counts as failure: the form keeps Fog and the result stays RESULT_CANCELED.
        server.enqueue(new MockResponse().setResponseCode(500));
        fixLocation();
        chooseCondition(3);
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> snackbarShows(R.string.report_send_failed));
        assertEquals("Fog", ((EditText) activity.findViewById(R.id.editTextConditions)).getText().toString());
        activity.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void unreachableServerShowsFailed() throws Exception {
        // With the server shut down, the send fails to connect and the result stays canceled.
        server.shutdown();
        fixLocation();
        chooseCondition(3);
        activity.findViewById(R.id.buttonSend).performClick();
        waitFor(() -> snackbarShows(R.string.report_send_failed));
        activity.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
