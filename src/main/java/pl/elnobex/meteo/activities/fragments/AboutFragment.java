/*
 * A static page: newInstance builds it with no arguments, and onCreateView only inflates the fixed
 * about layout, with no state or logic of its own.
 */
package pl.elnobex.meteo.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.elnobex.meteo.R;

public class AboutFragment extends Fragment {

    public static AboutFragment newInstance () {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
