/*
 * Robolectric tests of the main screen, run against a MockWebServer whose address the tests put in
 * the meteo.today_url system property. start() builds MainActivity and waits for the GoogleMap
 * from the nested SupportMapFragment. waitFor then alternates real sleeps with main-looper time,
 * so OkHttp's background threads can deliver responses to the UI. startWithReports serves a fixed
 * set of today's reports and a generated PNG; markers are found by content description, and the
 * hour slider is driven through its listener. The @After hook shuts the server down and clears the
 * property so no test leaks its address into the next.
 */
package pl.elnobex.meteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import pl.elnobex.meteo.R;
import pl.elnobex.meteo.activities.activities.ImageActivity;
import pl.elnobex.meteo.activities.activities.MainActivity;
import pl.elnobex.meteo.activities.activities.ReportActivity;
import pl.elnobex.meteo.activities.common.Utils;
import pl.elnobex.meteo.activities.fragments.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GoogleMap map;

    /** Runs the main looper until the condition holds, while OkHttp's threads do their work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds of real time; the sleep lets OkHttp's
        // threads progress and idleFor runs the main-thread callbacks they posted.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Fails the test when the condition still does not hold after the last round, instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** GMT time of the local hour and minute, daysBack days before today, as the server writes it. */
    private static String today(int hour, int minute, int daysBack) {
        Calendar calendar = Calendar.getInstance();
        // The day moves back before the clock is set, so the hour and minute stay local; for
        // example today(1, 5, 0) in a GMT+2 zone yields the previous date at 23:05:00.
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Written in GMT, so the app under test must convert to local time before it can place
        // each report in its hour.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(calendar.getTime());
    }

    private static String report(int phenomenonId, String date, String description, String image) {
        // Every report sits at the same place, 52.2, 21.0; Locale.US keeps %d in ASCII digits
        // under any default locale.
        return String.format(Locale.US, "{\"phenomenon_id\":%d,\"lat\":52.2,\"lon\":21.0,\"date\":\"%s\",\"description\":\"%s\",\"image\":\"%s\"}",
                phenomenonId, date, description, image);
    }

    /**
     * Serves reports at 0:10 (its photo missing), 0:15 (its photo not an image), 0:20, 1:00 (with
     * no place) and 1:05 (with a photo), and that photo.
     */
    private void startWithReports() throws Exception {
        // A 40×30 image encoded as PNG becomes the served photo; its width of 40 is checked again
        // inside ImageActivity.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // A dispatcher rather than a queue, so repeated loads, such as a refresh or the reload
        // after a sent report, get the same answer.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /missing.png falls through to the 404 branch, and the 0:15 report points its
                // photo at /today.php, whose JSON body is not an image.
                if (request.getPath().equals("/photo.png")) {
                    return new MockResponse().setBody(new Buffer().write(png.toByteArray()));
                } else if (!request.getPath().equals("/today.php")) {
                    return new MockResponse().setResponseCode(404);
                }
                // The reports are listed out of time order; the tests expect phenomenon 13 as
                // Dust, 6 as Rain, and the broken-photo reports of hour 0 as Sunny and Partly
                // cloudy. The 1:00 report has no lat and lon.
                return new MockResponse().setBody("[" + report(13, today(0, 20, 0), "Dusty", "") + ","
                        + report(6, today(1, 5, 0), "Wet", server.url("/photo.png").toString()) + ","
                        + report(1, today(0, 10, 0), "", server.url("/missing.png").toString()) + ","
                        + report(2, today(0, 15, 0), "", server.url("/today.php").toString()) + ","
                        + "{\"phenomenon_id\":3,\"date\":\"" + today(1, 0, 0) + "\",\"description\":\"Nowhere\"}]");
            }
        });
        server.start();
        // Must be set before start(), which creates the activity that performs the first load.
        System.setProperty("meteo.today_url", server.url("/today.php").toString());
        start();
        // Returns only once the Rain marker exists, meaning the first response has been parsed and
        // the latest hour drawn.
        waitFor(() -> markers("Rain").size() == 1);
    }

    private void start() throws InterruptedException {
        // setup() runs create, start, resume and visible, so the fragments and the map fragment
        // exist when they are looked up below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Fragment mainFragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        ((SupportMapFragment) mainFragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map = googleMap);
        // getMapAsync delivers on the main looper, so waitFor has to idle the looper before map is
        // set.
        waitFor(() -> map != null);
    }

    private ArrayList<View> markers(String title) {
        ArrayList<View> views = new ArrayList<>();
        // Markers are matched by their content description; an empty list means no marker with
        // that title is drawn.
        activity.findViewById(R.id.map).findViewsWithText(views, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views;
    }

    private void showHour(int step) {
        SeekBar seekBar = activity.findViewById(R.id.seekBarDate);
        seekBar.setProgress(step);
        // setProgress does not fire onStopTrackingTouch, so the listener is called by hand, as
        // when a user lets go of the thumb.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private boolean errorShows() {
        // The error dialog is a framework DialogFragment tagged "Dialog", so it lives in
        // getFragmentManager, not the support manager.
        return activity.getFragmentManager().findFragmentByTag("Dialog") != null;
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        // Clearing the property keeps one test's server address from reaching the next test.
        System.clearProperty("meteo.today_url");
    }

    @Test
    public void startShowsDatedHomeAndAsksForLocation() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("EEE LLLL dd, yyyy - HH:mm", Locale.getDefault());
        String before = format.format(System.currentTimeMillis());
        start();
        String title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
        // The title is compared with the minute both before and after start(), so crossing a
        // minute boundary during setup does not fail the test.
        assertTrue(title.equals(before) || title.equals(format.format(System.currentTimeMillis())));
        assertNotNull(activity.findViewById(R.id.nav_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewSlider).getVisibility());
        // No permission was granted in this test, so the activity must request fine location on
        // start.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void drawerShowsAboutAndTermsAndBackReturnsHome() throws Exception {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Both drawer pages get the same checks: the title changes, the slider hides, and the
        // page's text view shows its text.
        for (int item : new int[]{R.id.nav_about, R.id.nav_terms}) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
            shadowOf(Looper.getMainLooper()).idle();
            String page = activity.getString(item == R.id.nav_about ? R.string.about : R.string.terms);
            assertEquals(page, toolbar.getTitle());
            assertEquals(View.GONE, activity.findViewById(R.id.viewSlider).getVisibility());
            assertEquals(activity.getString(item == R.id.nav_about ? R.string.about_text : R.string.terms_text),
                    ((TextView) activity.getSupportFragmentManager().findFragmentByTag("pl.elnobex.meteo.activities.fragments." + page + "Fragment").getView()).getText().toString());
        }
        // A single back press after both pages must bring home back without finishing the
        // activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewSlider).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstLocationFixMovesTheCamera() throws Exception {
        // Granted before start(), so the activity is created already holding the permission and
        // can take the simulated location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(37.98);
        location.setLongitude(23.73);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(37.98, camera.target.latitude, 1e-9);
        assertEquals(23.73, camera.target.longitude, 1e-9);
        // The first location moves the camera onto it at zoom 10.
        assertEquals(10, camera.zoom, 0);
        assertNotNull(map.getMyLocation());
    }

    @Test
    public void todaysLatestHourIsOnTheMap() throws Exception {
        startWithReports();
        // Hour steps: 0:10, 0:15 and 0:20 form step 0, and 1:00 and 1:05 form step 1. So the
        // slider's max is 1, it opens on step 1, and the hour-0 Sunny marker is absent.
        assertEquals(0, markers("Sunny").size());
        SeekBar seekBar = activity.findViewById(R.id.seekBarDate);
        assertEquals(1, seekBar.getMax());
        assertEquals(1, seekBar.getProgress());
        // The label runs from the start of the hour to its latest report: 01:00 here, 00:00 -
        // 00:20 for step 0.
        assertTrue(((TextView) activity.findViewById(R.id.textViewDate)).getText().toString().endsWith(", 01:00 - 01:05"));
        markers("Rain").get(0).performClick();
        ArrayList<View> snippet = new ArrayList<>();
        // The info window shows the condition name, a newline, then the report's local date and
        // time.
        activity.findViewById(R.id.map).findViewsWithText(snippet, "Rain\n" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + " 01:05", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, snippet.size());
    }

    @Test
    public void sliderShowsTheChosenHour() throws Exception {
        startWithReports();
        showHour(0);
        assertEquals(1, markers("Sunny").size());
        assertEquals(1, markers("Dust").size());
        assertEquals(0, markers("Rain").size());
        assertTrue(((TextView) activity.findViewById(R.id.textViewDate)).getText().toString().endsWith(", 00:00 - 00:20"));
    }

    @Test
    public void markerTapShowsItsCardAndMapTapHidesIt() throws Exception {
        startWithReports();
        View card = activity.findViewById(R.id.cardViewDesc);
        View imageButton = activity.findViewById(R.id.imageButtonImage);
        View buttonCreateReport = activity.findViewById(R.id.buttonCreateReport);
        markers("Rain").get(0).performClick();
        // One second of looper time lets the fade animations finish before the alphas are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Wet", ((TextView) activity.findViewById(R.id.textViewDesc)).getText().toString());
        assertEquals(1f, card.getAlpha(), 0);
        assertEquals(1f, imageButton.getAlpha(), 0);
        // With the card shown, the create-report button moves 100 dp from the right edge; dipToPx
        // converts that for the test density.
        assertEquals(Utils.dipToPx(activity, 100), ((RelativeLayout.LayoutParams) buttonCreateReport.getLayoutParams()).rightMargin);

        // A tap on the map itself fades both the card and the photo button out to 0.
        activity.findViewById(R.id.map).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, card.getAlpha(), 0);
        assertEquals(0f, imageButton.getAlpha(), 0);

        // The Dust report has no image, so its card shows while the photo button stays hidden.
        showHour(0);
        markers("Dust").get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, card.getAlpha(), 0);
        assertEquals(0f, imageButton.getAlpha(), 0);
    }

    @Test
    public void imageButtonOpensTheReportPhoto() throws Exception {
        startWithReports();
        markers("Rain").get(0).performClick();
        activity.findViewById(R.id.imageButtonImage).performClick();
        // The launch comes after the photo download. By then the bitmap sits in MainFragment's
        // cache, which is where ImageActivity reads the 40-pixel-wide image from.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity().getComponent() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ImageActivity imageActivity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        assertEquals("Rain", imageActivity.getTitle().toString());
        ImageView imageView = imageActivity.findViewById(R.id.imageView);
        assertEquals(40, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
        // The URL extra is the cache key ImageActivity looks the bitmap up by.
        assertEquals(server.url("/photo.png").toString(), intent.getStringExtra("imageUrl"));
    }

    @Test
    public void refreshAndASentReportLoadAgain() throws Exception {
        startWithReports();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The first load was request 1, so the refresh makes it 2.
        waitFor(() -> server.getRequestCount() == 2);
        activity.findViewById(R.id.buttonCreateReport).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        // Result code 200 is what ReportActivity sets after a sent report, and it must start a
        // third load.
        shadowOf(activity).receiveResult(intent, 200, null);
        waitFor(() -> server.getRequestCount() == 3);
    }

    @Test
    public void missingOrUndecodablePhotoShowsTheErrorDialog() throws Exception {
        // With invalid data allowed, Robolectric would decode any bytes into a bitmap, and the
        // JSON served as the 0:15 photo would pass as an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        startWithReports();
        showHour(0);
        // These are the hour-0 reports whose photos are a 404 and a non-image body; both must end
        // in the error dialog.
        for (String title : new String[]{"Sunny", "Partly cloudy"}) {
            markers(title).get(0).performClick();
            activity.findViewById(R.id.imageButtonImage).performClick();
            waitFor(this::errorShows);
            ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Dialog")).dismiss();
            // Waits until the dismissal has gone through, so the next round starts with no dialog
            // showing.
            waitFor(() -> !errorShows());
        }
    }

    @Test
    public void failingServerShowsTheErrorDialog() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        // A 500 answers the first load; the empty list is left for any request after that.
        server.enqueue(new MockResponse().setBody("[]"));
        server.start();
        System.setProperty("meteo.today_url", server.url("/today.php").toString());
        start();
        waitFor(this::errorShows);
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Dialog")).getDialog();
        dialog.onBackPressed();
        // The dialog stays after back, so the back key cannot cancel it.
        assertTrue(dialog.isShowing());
        controller.recreate();
        // The dialog is found in the recreated activity, so it survives recreation with its
        // message and OK button intact.
        dialog = ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("Dialog")).getDialog();
        assertEquals(activity.getString(R.string.connection_error_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.ok), ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void unreachableServerShowsTheErrorDialog() throws Exception {
        server.start();
        System.setProperty("meteo.today_url", server.url("/today.php").toString());
        // Shutting the server down after taking its URL leaves an address with nothing listening,
        // so the load fails to connect.
        server.shutdown();
        start();
        waitFor(this::errorShows);
        showHour(0);
        // With no data loaded, the slider stays disabled even after the hour is moved.
        assertFalse(activity.findViewById(R.id.seekBarDate).isEnabled());
    }

    @Test
    public void sortTodayDropsOtherDaysAndSortsByDate() throws Exception {
        // Today's 3:00 and 1:00 reports stay; the 12:00 report from yesterday is dropped.
        JSONArray array = new JSONArray("[" + report(2, today(3, 0, 0), "", "") + "," + report(3, today(12, 0, 1), "", "") + ","
                + report(4, today(1, 0, 0), "", "") + "]");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONArray today = Utils.sortToday(array, format, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                // These date strings sort lexicographically in time order, so 1:00 (id 4) comes
                // before 3:00 (id 2).
                return first.optString("date").compareTo(second.optString("date"));
            }
        });
        assertEquals(2, today.length());
        assertEquals(4, today.getJSONObject(0).getInt("phenomenon_id"));
        assertEquals(2, today.getJSONObject(1).getInt("phenomenon_id"));
    }
}
