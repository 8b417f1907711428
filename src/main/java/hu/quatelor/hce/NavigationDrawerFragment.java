/*
 * Builds the drawer's list from the sections string array and forwards each tap to the host
 * activity as a position. A tap also closes the drawer once setUp has supplied the DrawerLayout
 * and the drawer's own view. Until setUp runs, taps are still forwarded but nothing is closed, and
 * isDrawerOpen returns false. The list is built once per onCreateView, so whether the second entry
 * is dropped depends on MainActivity.isCardnum at that moment.
 */
package hu.quatelor.hce;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drawer's list of sections: home, registration and the companion app. Registration is left
 * out while a card number is stored (MainActivity.onSectionAttached skips it then).
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The host activity must implement this. onAttach casts the context to it, so any other host
     * fails there with a ClassCastException.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        List<String> sections = new ArrayList<>(
                Arrays.asList(getResources().getStringArray(R.array.sections)));
        // Index 1 is the second resource entry. After it is removed the later entries move up, so
        // with a card number stored, position 1 reaches the callback for what was the third entry.
        if (MainActivity.isCardnum) sections.remove(1);
        listView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_activated_1, sections));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);
                // The position is the row in the list as shown, not in the resource array.
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return listView;
    }

    /**
     * Call this after the activity's views exist, since it looks up fragmentId in the activity.
     * Both fields stay null until it runs.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // The null check covers calls made before setUp.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
}
