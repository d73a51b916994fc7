/*
 * Hosts a navigation drawer that switches among three fragments, and loads today's weather reports
 * from a JSON endpoint onto the home fragment's map. The first onResume, the refresh menu item and
 * a 200 result from the report screen each call getWeatherInfo, which fetches the array, sorts it
 * into dataArray and posts showDataOnMap(-1) to the handler. That call collects the distinct hours
 * into steps, sizes the seek bar to them and shows the latest hour. Releasing the bar later shows
 * the hour at its position. While the home fragment is visible, setTitleDate refreshes the title
 * clock every ten seconds through the same handler.
 */
package pl.elnobex.meteo.activities.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.meteo.R;
import pl.elnobex.meteo.activities.common.Utils;
import pl.elnobex.meteo.activities.dialogs.MessageDialog;
import pl.elnobex.meteo.activities.fragments.AboutFragment;
import pl.elnobex.meteo.activities.fragments.MainFragment;
import pl.elnobex.meteo.activities.fragments.TermsFragment;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Parses and formats the feed's "date" strings. Being static, one instance serves every
     * instance of this activity, and onCreate pins it to GMT so stored strings are read as UTC.
     */
    public static SimpleDateFormat simpleDateFormatJsonDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private Toolbar toolbar;
    private MenuItem menuItemRefresh;
    /**
     * Each fragment is created once with the activity and reused. showFragment shows or hides it
     * rather than replacing it, and recognises the home fragment by identity.
     */
    private MainFragment mainFragment = MainFragment.newInstance();
    private AboutFragment aboutFragment = AboutFragment.newInstance(); 
    private TermsFragment termsFragment = TermsFragment.newInstance();
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEE LLLL dd, yyyy - HH:mm", Locale.getDefault()); 
    private NavigationView navigationView;
    private LinearLayout viewSlider;
    private SeekBar seekBarDate;
    private TextView textViewDate;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE LLLL dd, yyyy", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Created while the activity is constructed on the main thread, so the title clock and the map
     * update posted from the network callback both run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Distinct hours of the records, in data order. The seek bar's progress is an index into this
     * list.
     */
    private ArrayList<Integer> steps = new ArrayList<>();
    /**
     * Last fetched and sorted records. It stays null until the first successful response.
     */
    private JSONArray dataArray;
    /**
     * Makes only the first onResume fetch data. Later loads come from the refresh item or from the
     * report screen's result.
     */
    private boolean first = true;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        simpleDateFormatJsonDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        
        viewSlider = (LinearLayout) findViewById(R.id.viewSlider);
        seekBarDate = (SeekBar) findViewById(R.id.seekBarDate);
        textViewDate = (TextView) findViewById(R.id.textViewDate);

        seekBarDate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing the thumb reloads the map, so dragging across several hours
                // filters the data once rather than on every step.
                showDataOnMap(seekBar.getProgress());
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        
        navigationView.setCheckedItem(R.id.nav_home);
        // The home fragment is shown before the first onResume, so the clock chain and the fetch
        // start against a visible fragment.
        showFragment(mainFragment, true, R.string.app_name);
        checkPermissions();
        setTitleDate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setTitleDate();

        if (first) {
            first = false;
            getWeatherInfo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Stops the title clock chain while paused; onResume restarts it through setTitleDate.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 200 pairs with onClickReportCreate. The data reloads only when the report
        // screen also returns 200.
        if (requestCode == 200 && resultCode == 200) {
            getWeatherInfo();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back from About or Terms returns to the home fragment. Only back from home leaves
            // the activity.
            if(!mainFragment.isVisible()) {
                navigationView.setCheckedItem(R.id.nav_home);
                showFragment(mainFragment, true, R.string.app_name);
            } else {
                super.onBackPressed();
            }
        }
    }
    
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            showFragment(mainFragment, true, R.string.app_name);
        } else if (id == R.id.nav_about) {
            showFragment(aboutFragment, true, R.string.about);
        } else if (id == R.id.nav_terms) {
            showFragment(termsFragment, true, R.string.terms);
        }
        
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Assumes the refresh action is the menu's first item. The field stays null until the menu
        // is created, which is why showFragment checks it.
        menuItemRefresh = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                ret = true;
                break;
            // There is no break here, so after starting the fetch, control continues into default
            // and the superclass call supplies the return value.
            case R.id.menu_refresh:
                getWeatherInfo();
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    /**
     * Shows the slider and the refresh item only for the home fragment, whose title is the current
     * date and time rather than the given string resource.
     */
    private void showFragment(Fragment fragment, boolean animation, @StringRes int title) {
        viewSlider.setVisibility(View.GONE);
        
        if(fragment == mainFragment) {
            viewSlider.setVisibility(View.VISIBLE);
        }
        
        // commit throws IllegalStateException once the activity has saved its state. The exception
        // is swallowed, so in that case the switch simply does not happen.
        try {
            if (menuItemRefresh != null) {
                menuItemRefresh.setVisible(false);
            }
            if (fragment == mainFragment) {
                setTitle(dateTimeFormat.format(System.currentTimeMillis()));

                if (menuItemRefresh != null) {
                    menuItemRefresh.setVisible(true);
                }
            } else {
                toolbar.setTitle(title);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (animation) {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
            }
            // The first show adds the fragment, tagged with its class name. Later shows only
            // unhide it, which keeps its state, such as the map.
            if (fragment.isAdded()) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.add(R.id.content, fragment, fragment.getClass().getName());
            }

            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                // Hides every other visible fragment, so only the target fragment remains
                // displayed.
                for (Fragment f : fragments) {
                    if (f != null && fragment != f && f.isVisible()) {
                        fragmentTransaction.hide(f);
                    }
                }
            }
            fragmentTransaction.commit();
            // The clock restarts only once the home fragment is visible.
            fragmentManager.executePendingTransactions();
            setTitleDate();
        } catch (IllegalStateException ignore) {
        }
    }

    public void onClickReportCreate(View view) {
        Intent intent = new Intent(this, ReportActivity.class);
        // Request code 200 is matched in onActivityResult to trigger a reload.
        startActivityForResult(intent, 200);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if(requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Once the permission is granted, the home fragment can show the user's position.
                mainFragment.showUserLocation();
            }
        }
    }
    
    private void checkPermissions() {
        if (!Utils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }
    
    private void setTitleDate() {

        if(mainFragment.isVisible()) {
            // Clears any pending tick first, so repeated calls keep a single ten-second chain
            // instead of stacking several.
            handler.removeCallbacksAndMessages(null);

            setTitle(dateTimeFormat.format(System.currentTimeMillis()));

            // Reschedules itself each time. The chain ends on the first tick that finds the home
            // fragment hidden.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTitleDate();
                }
            }, 10000);
        }
    }

    private void showLoader() {
        try {
            // Each call builds a new dialog. Because it is not cancelable, it stays up until
            // hideLoader dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_data));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ignore) {
        }
    }

    private void hideLoader() {
        try {
            // If no dialog exists, the NullPointerException is swallowed, so calling this twice
            // has no effect.
            progressDialog.dismiss();
            progressDialog = null;
        } catch (Exception ignore) {
        }
    }
    
    private String mockData() {

        JSONArray jsonArray = new JSONArray();

        Random random = new Random();

        for (int i = 0; i < 1000; i++) {
            try {
                Date date = new Date();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phenomenon_id", random.nextInt(12));
                jsonObject.put("lat", 37.986029 + random.nextInt(1000) / 1000f);
                jsonObject.put("lon", 23.763402 + random.nextInt(1000) / 1000f);

                int minutes = random.nextInt(8 * 60 * 60 * 1000);

                date.setTime(date.getTime() - minutes);
                jsonObject.put("date", simpleDateFormatJsonDate.format(date));
                jsonObject.put("description", "Test");
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }

        return jsonArray.toString();
    }
    
    private void getWeatherInfo() {

        OkHttpClient client = new OkHttpClient();
        // The URL can be overridden through the meteo.today_url system property. Otherwise the
        // default address is used.
        Request request = new Request.Builder()
                .url(System.getProperty("meteo.today_url", "http://meteo.example/today.php"))
                .build();

        showLoader();
        
        // enqueue runs the callbacks on an OkHttp background thread. For that reason, the map
        // update goes through the handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                hideLoader();
                showErrorMessage();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx response has its body closed and is handled exactly like a network
                // failure.
                if (!response.isSuccessful()) {
                    response.body().close();
                    onFailure(response.request(), new IOException("Unexpected code " + response));
                    return;
                }

                try {
                    String body =  response.body().string();

                    dataArray = new JSONArray(body);
                    // Orders records by their lowercased date text. For fixed-width "yyyy-MM-dd
                    // HH:mm:ss" strings, text order equals time order. A record with no date sorts
                    // first as "".
                    dataArray = Utils.sortToday(dataArray, simpleDateFormatJsonDate, new Comparator() {
                        @Override
                        public int compare(Object first, Object second) {
                            String a = ((JSONObject) first).optString("date", "").toLowerCase();
                            String b = ((JSONObject) second).optString("date", "").toLowerCase();
                            return a.compareTo(b);
                        }
                    });

                    // Index -1 tells showDataOnMap to rebuild steps and select the latest hour.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDataOnMap(-1);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorMessage();
                }

                // Runs after both success and JSON errors, so the loader never stays up after a
                // response.
                hideLoader();
            }
        });
    }

    private void showErrorMessage() {
        MessageDialog messageDialog = new MessageDialog(getString(R.string.error), getString(R.string.connection_error_message), getString(R.string.ok));
        messageDialog.show(getFragmentManager(), "Dialog");
    }
    
    /**
     * Because the array is sorted, records of the same hour are adjacent, and each run adds its
     * hour once. For example, dates 08:10, 08:40, 09:05 and 11:00 give [8, 9, 11]. The hour comes
     * from the device's time zone, and records with unparseable dates are skipped.
     */
    private ArrayList<Integer> calculateSteps() {
        ArrayList<Integer> steps = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        
        int prevHour = -1;
        for (int i = 0; i < dataArray.length(); i++) {

            JSONObject jsonObject = dataArray.optJSONObject(i);
            Date date;
            try {
                date = simpleDateFormatJsonDate.parse(jsonObject.optString("date"));
                calendar.setTime(date);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);

                if(hour != prevHour) {
                    steps.add(hour);
                    prevHour = hour;
                }
            } catch (ParseException ignore) {
            }
        }
        
        return steps;
    }
    
    private void showDataOnMap(int index) {
        
        // For three steps, the max becomes 2. The progress of 3 is clamped to 2, which puts the
        // thumb on the latest hour. With one or zero steps, the max is 1 and the bar is greyed
        // out.
        if(index == -1) {
            steps = calculateSteps();
            int stepsSize = steps.size();
            seekBarDate.setMax(stepsSize > 1 ? stepsSize - 1 : 1);
            seekBarDate.setProgress(stepsSize);

            if(stepsSize < 2) {
                seekBarDate.setEnabled(false);
                seekBarDate.setAlpha(0.5f);
            }
        }
        
        
        if (dataArray != null && dataArray.length() > 0) {
            
            // Re-evaluates the enabled state on every call, so a bar disabled by an earlier small
            // data set becomes usable again.
            if(steps.size() < 2) {
                seekBarDate.setEnabled(false);
                seekBarDate.setAlpha(0.5f);
            } else {
                seekBarDate.setEnabled(true);
                seekBarDate.setAlpha(1f);
            }
            
            if (index == -1) {
                index = steps.size() - 1;
            }

            int hour = steps.get(index);

            JSONArray hourDataArray = new JSONArray();

            Calendar calendar = Calendar.getInstance();
            // Collects every record whose local hour equals the selected step, matching by hour
            // alone in the same way calculateSteps derives it.
            for (int i = 0; i < dataArray.length(); i++) {

                JSONObject jsonObject = dataArray.optJSONObject(i);
                Date date;
                try {
                    date = simpleDateFormatJsonDate.parse(jsonObject.optString("date"));
                    calendar.setTime(date);

                    if (calendar.get(Calendar.HOUR_OF_DAY) == hour) {
                        hourDataArray.put(jsonObject);
                    } 
                } catch (ParseException ignore) {
                }
            }
            
            Date lastDate = null;
            try {
                // The last record of the hour is the latest one, because dataArray is sorted.
                JSONObject jsonObject = hourDataArray.optJSONObject(hourDataArray.length() - 1);
                lastDate = simpleDateFormatJsonDate.parse(jsonObject.optString("date"));

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Truncate to the start of the hour
            Date prevDate = new Date();
            // For example, 3,725,000 ms (01:02:05 UTC) becomes 3725 s, then 62 min, then 1 h,
            // which is 3,600,000 ms (01:00:00).
            prevDate.setTime(((lastDate.getTime() / 1000) / 60) / 60 * 1000 * 60 * 60);
            
            // Shows the record's day, the start of its hour and the time of its latest record, for
            // example "Mon May 06, 2024, 10:00 - 10:47".
            textViewDate.setText(String.format("%s, %s - %s", dateFormat.format(lastDate), timeFormat.format(prevDate.getTime()), timeFormat.format(lastDate.getTime())));

            mainFragment.showDataOnMap(hourDataArray);
        } else {
            // With no data, the bar is disabled and the label shows the span from the current
            // hour's start to now.
            seekBarDate.setEnabled(false);
            seekBarDate.setAlpha(0.5f);

            Date lastDate = new Date();
            Date prevDate = new Date();
            prevDate.setTime(((lastDate.getTime() / 1000) / 60) / 60 * 1000 * 60 * 60);

            textViewDate.setText(String.format("%s, %s - %s", dateFormat.format(lastDate), timeFormat.format(prevDate.getTime()), timeFormat.format(lastDate.getTime())));
        }
    }
}
