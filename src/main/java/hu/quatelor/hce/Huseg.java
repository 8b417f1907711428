/*
 * Fragment that inflates fragment_huseg on its first onCreateView and keeps it in rootView; each
 * later call detaches that cached view from any parent and returns it, so one view instance is
 * reused.
 */
package hu.quatelor.hce;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Huseg extends Fragment {
    private static final String TAG = "SW-HCE";
    LayoutInflater inflater;
    private ViewGroup container;
    private boolean DEBUG = false;
    View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) Log.i(TAG, "HomeFragment started");

        if (rootView != null) {
            // A view can have only one parent, so it must leave the old one first.
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(
                R.layout.fragment_huseg, container, false);

        return rootView;
    }
}
