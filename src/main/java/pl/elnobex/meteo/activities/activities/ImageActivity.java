/*
 * Displays a photo that the launching screen must already have placed in MainFragment's shared
 * bitmap cache; only the URL travels in the intent, as the "imageUrl" extra, alongside a "title"
 * extra. The action bar's up arrow and back both leave through the overridden finish(), so every
 * exit plays the same slide-to-the-right transition.
 */
package pl.elnobex.meteo.activities.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import pl.elnobex.meteo.R;
import pl.elnobex.meteo.activities.fragments.MainFragment;

/**
 * Shows a report's photo, which MainFragment has cached under its URL, with the report's
 * condition as the title.
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        setTitle(getIntent().getStringExtra("title"));
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // A cache miss gives null, which leaves the view with no image, so the bitmap has to be
        // cached before this activity starts.
        imageView.setImageBitmap(MainFragment.bitmapLruCache.get(getIntent().getStringExtra("imageUrl")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through the overridden finish() below so the up arrow gets the custom
                // slide-out animation.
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
    public void finish() {
        super.finish();
        // Must come right after super.finish(); the pair replaces the default exit animation with
        // this screen sliding out to the right.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }
}
