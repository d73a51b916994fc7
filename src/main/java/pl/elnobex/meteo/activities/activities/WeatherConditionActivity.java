/*
 * Shows the weather conditions from a string array in a single-choice list and returns the choice
 * to the caller. Tapping an item marks it in the adapter and enables Save once the list reports a
 * checked position. Save packs the checked names and their 1-based ids into the result intent
 * before finishing. Leaving by back or up sets no result.
 */
package pl.elnobex.meteo.activities.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import pl.elnobex.meteo.R;
import pl.elnobex.meteo.activities.adapters.ConditionAdapter;

public class WeatherConditionActivity extends AppCompatActivity {

    private ConditionAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_condition);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        final Button buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult();
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        String[] conditions = getResources().getStringArray(R.array.weather_conditions);
        // The adapter gets the same array that setResult and setButtonActive index by position.
        adapter = new ConditionAdapter(conditions, null);

        listView.setAdapter(adapter);
        // In single-choice mode at most one position is checked, so the result lists hold at most
        // one entry.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Save is enabled only when the ListView reports a checked position.
                adapter.selectView(position);
                setButtonActive(buttonSave);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public void finish() {
        super.finish();
        // Plays the same closing slide that ReportActivity uses.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    private void setResult() {
        // Walks every position and keeps the checked ones, pairing each name with its position
        // plus one. For example, position 0 gives id 1, and ReportActivity subtracts one again to
        // pick its icon.
        ArrayList<String> arrayList = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        String[] conditions = getResources().getStringArray(R.array.weather_conditions);
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < conditions.length; i++) {
            if (checked.get(i)) {
                arrayList.add(conditions[i]);
                ids.add(i + 1);
            }
        }
        Intent intent = new Intent();
        // Both extras are ArrayLists, which are Serializable, matching getSerializableExtra on the
        // receiving side.
        intent.putExtra("conditions", arrayList);
        intent.putExtra("ids", ids);
        setResult(RESULT_OK, intent);
    }

    private void setButtonActive(Button button) {
        // Starts disabled and is enabled at the first checked position found, so Save stays off
        // when nothing is checked.
        button.setEnabled(false);
        String[] conditions = getResources().getStringArray(R.array.weather_conditions);
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < conditions.length; i++) {
            if (checked.get(i)) {
                button.setEnabled(true);
                break;
            }
        }
    }
}
