/*
 * Hosts the navigation drawer and swaps the main container between screens, picking each screen
 * from device checks and a stored card number. onCreate reads preferences and two private files,
 * runs isPhoneSecure and opens section one or two through the drawer; a drawer pick first inserts
 * a PlaceholderFragment whose onAttach calls back into onSectionAttached, which puts the real
 * screen in its place. isPhoneSecure gathers NFC, HCE, SIM, screen-lock, Android version and
 * permission flags into sec, and while sec is false each section shows SecurityFragment with those
 * flags as arguments. Runtime permission requests hold in-process flags until
 * onRequestPermissionsResult answers; granting phone state restarts the app. The options menu
 * mirrors three boolean preferences, and onStart runs a timed splash.
 */
package hu.quatelor.hce;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity
        extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Set in onCreate when the cardnum file holds at least one byte; onSectionAttached then shifts
     * every section number above 1 up by one.
     */
    public static boolean isCardnum = false;

    /**
     * Loaded from the vibration preference in onCreate, defaulting to true.
     */
    public static boolean isVibrate = true;

    public static final int MIN_DATA_LEN = 31;
    /**
     * Set by onSectionAttached; a section number that matches no case leaves the previous value
     * here, and that screen is shown again.
     */
    private Fragment fragment = null; // a fragment-be betöltendo activity
    private static final String TAG = "SW-HCE";
    private boolean DEBUG = false;

    /**
     * Contents of the private file named by fn, read in onCreate; an empty array when that file is
     * missing or unreadable.
     */
    public byte[] AZON = null;
    private final String fn = "seawingkey";

    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Title shown by {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * These getters rerun their checks instead of returning the cached fields, so getNFC also
     * refreshes isNfcOn and getSIMSERIAL may raise permission requests again.
     */
    public boolean getNFC() {
        return isSupportNFC(this);
    }

    public boolean getSIMSERIAL() {
        return isIncludeSIM(this);
    }

    public boolean getHCE() {
        return isSupportHCE();
    }

    public boolean getJB() {
        return isMinimumJB();
    }

    public boolean getSCREENLOCK() {
        return isHasScreenLock(this);
    }

    /**
     * Results of the last isPhoneSecure run; SMS and PHONESTATE are set by isIncludeSIM and
     * onRequestPermissionsResult.
     */
    private boolean NFC = false;
    private boolean SIMSERIAL = false;
    private boolean HCE = false;
    private boolean JB = false;
    private boolean SCREENLOCK = false;
    private boolean PHONESTATE  = false;
    /**
     * The in-process flags stop isIncludeSIM from asking again while a request is open; a denial
     * leaves them true, so that permission is not asked again in this activity instance.
     */
    private boolean phoneStateCheckInProcess = false;
    private boolean SMS = false;
    private boolean smsCheckInProcess = false;
    public boolean isNfcOn = false;
    /**
     * Section number onSectionAttached last acted on, after the card-number shift; it starts at 0,
     * which matches no case.
     */
    private int lastNumber = 0; // utoljára kliekkelt

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the HCE service on every resume and recomputes sec, so a change made outside the
        // app, such as switching NFC on, counts on return.
        startService(new Intent(this, MyHostApduService.class));
        sec = isPhoneSecure();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getTitle();

        getSupportActionBar().setElevation(0);

        SharedPreferences myPref = getSharedPreferences("preferences", MODE_PRIVATE);
        isVibrate = myPref.getBoolean("vibration", true);

        byte[] cardnum = null;

        if (DEBUG) Log.i(TAG, "checkSecure start");
        // Computed before the drawer opens its first section, because onSectionAttached reads sec
        // to choose the screen.
        sec = isPhoneSecure();
        if (DEBUG) Log.i(TAG, "checkSecure stop");

        AZON = readFile(getFilesDir(), fn);

        if (DEBUG) Log.i(TAG, "cardnum: " +  readFile(getFilesDir(), "cardnum"));
        try {
            // readFile returns an empty array for a missing file, so a device with no stored card
            // number gets length 0 here.
            cardnum = readFile(getFilesDir(), "cardnum");
        } catch (Exception ex){

        }

        isCardnum = (cardnum.length > 0);

        setContentView(R.layout.activity_main);

        // The drawer fragment is declared in activity_main, so it can only be found after
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));

        // Open the first section if a card number is stored, otherwise the second
        if (cardnum.length > 0){
            if (DEBUG) Log.i(TAG, "navigationDrawer = 0");
            // Drawer position 0 becomes section 1 and position 1 becomes section 2; without a card
            // number, section 2 is RegFragment when sec is true.
            onNavigationDrawerItemSelected(0);
        } else {
            if (DEBUG) Log.i(TAG, "navigationDrawer = 1");
            onNavigationDrawerItemSelected(1);
        }

        // Built here, connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (DEBUG) Log.i(TAG, "navigationDrawer selected");
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The placeholder only carries the section number: its onAttach calls onSectionAttached,
        // which replaces it in the same container with the real screen.
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();

        if (DEBUG) Log.i(TAG, "navigationDrawer selected 2");
    }

    public void onSectionAttached(int number) {
        if (DEBUG) Log.i(TAG, "onSectionAttached");
        // Example: with a card number, section 2 becomes 3 and opens the other app while section 1
        // stays 1; without one, 2 stays 2 and 3 still opens the other app.
        if (isCardnum && number > 1) ++number; // Kihol Vanban kihagyja a regisztrációt
        switch (number) {
            case 1:
                fragment = null;
                // Unless every check passed, the user gets SecurityFragment, which receives each
                // flag under its own key.
                if (sec) {
                    fragment = new HomeFragment();
                } else {
                    fragment = new SecurityFragment();
                    Bundle args = new Bundle();
                    // The getters rerun their checks at this point, while PHONESTATE and SMS are
                    // the values stored by earlier checks.
                    args.putBoolean("_nfc", getNFC());
                    args.putBoolean("_isNfcOn", isNfcOn);
                    args.putBoolean("_sim", getSIMSERIAL());
                    args.putBoolean("_hce", getHCE());
                    args.putBoolean("_jb", getJB());
                    args.putBoolean("_screenlock", getSCREENLOCK());
                    args.putBoolean("_phoneState", PHONESTATE);
                    args.putBoolean("_sms", SMS);
                    fragment.setArguments(args);
                }
                break;
            case 2:
                fragment = null;
                if (sec) {
                    fragment = new RegFragment();
                } else {
                    fragment = new SecurityFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("_nfc", getNFC());
                    args.putBoolean("_isNfcOn", isNfcOn);
                    args.putBoolean("_sim", getSIMSERIAL());
                    args.putBoolean("_hce", getHCE());
                    args.putBoolean("_jb", getJB());
                    args.putBoolean("_screenlock", getSCREENLOCK());
                    args.putBoolean("_phoneState", PHONESTATE);
                    args.putBoolean("_sms", SMS);
                    fragment.setArguments(args);
                }
                break;
            case 3:
                // Opens the other app and then redraws the previous section; lastNumber is not
                // updated on this path, so it still names the screen shown before.
                KiHolVan();
                onSectionAttached(lastNumber);
                return;

        }
        lastNumber = number;
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment).commit();
        } else {
            // error in creating fragment
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    public void KiHolVan(){
        try {
            String pname = "hu.quatelor.kiholvan";
            // getLaunchIntentForPackage gives null when the package has no launch activity; any
            // exception while starting falls back to the store page.
            Intent i = getPackageManager().getLaunchIntentForPackage(pname);
            startActivity(i);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=hu.quatelor.kiholvan")));
        }
    }

    /**
     * Same bar setup as restoreActionBar, but hides the bar and leaves the container alone; used
     * while the splash is visible.
     */
    public void hideActionBar() {
        if (DEBUG) Log.i(TAG, "restoreActionBar");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
        actionBar.hide();
        if (DEBUG) Log.i(TAG, "restoreActionBar 2");
    }


    public void restoreActionBar() {
        if (DEBUG) Log.i(TAG, "restoreActionBar");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
        // Makes the container visible again as the bar returns after the splash.
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        actionBar.show();
        if (DEBUG) Log.i(TAG, "restoreActionBar 2");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SharedPreferences myPref = getSharedPreferences("preferences", MODE_PRIVATE );
        // Item order in R.menu.main must match: index 0 is vibration, 1 is hce and 2 is
        // lockScreen, with defaults true, true and false.
        menu.getItem(0).setChecked(myPref.getBoolean("vibration", true));
        menu.getItem(1).setChecked(myPref.getBoolean("hce", true));
        menu.getItem(2).setChecked(myPref.getBoolean("lockScreen", false));

        if (DEBUG) Log.i(TAG, "onCreateOptionsMenu");

        // Returning true shows the menu while the drawer is closed; while it is open the
        // superclass decides.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.

            if (DEBUG) Log.i(TAG, "onCreateOptionsMenu 2");
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (DEBUG) Log.i(TAG, "onOptionsItemSelected");

        SharedPreferences myPref = getSharedPreferences("preferences",
                MODE_PRIVATE );
        SharedPreferences.Editor editor = myPref.edit();

        // Each known item flips its checked state and stores the new value under its preference
        // key; other items store nothing, though commit still runs.
        final int id = item.getItemId();

        switch(id) {
            case R.id.vibration:
                item.setChecked(item.isChecked() ? false : true);
                editor.putBoolean("vibration", item.isChecked());

            break;
            case R.id.pause:
                item.setChecked(item.isChecked() ? false : true);
                editor.putBoolean("hce", item.isChecked());
            break;

            case R.id.lockscreen:
                item.setChecked(item.isChecked() ? false : true);
                editor.putBoolean("lockScreen", item.isChecked());
            break;

        }
        // commit writes synchronously, so the value is saved before this method returns.
        editor.commit();
        if (DEBUG) Log.i(TAG, "onOptionsItemSelected 2");
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments rather than a field so it survives
            // recreation of the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // The host must be MainActivity or the cast throws; this callback is what turns a
            // drawer pick into a real screen.
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    public boolean isPhoneSecure() {
        if(DEBUG) Log.i(TAG, "isPhoneSecure");
        // The checks run before the condition because isSupportNFC sets isNfcOn and isIncludeSIM
        // sets SMS and PHONESTATE, all of which the condition reads.
        JB = isMinimumJB();
        NFC = isSupportNFC(this);
        SIMSERIAL = isIncludeSIM(this);
        HCE = isSupportHCE();
        SCREENLOCK = isHasScreenLock(this);
        // Example: on a device whose NFC is switched off, NFC is true but isNfcOn is false, so the
        // phone counts as not secure.
        if(NFC && SIMSERIAL && HCE && JB && SCREENLOCK && SMS && PHONESTATE && isNfcOn) {
            if(DEBUG) Log.i(TAG, "isPhoneSecure 2");
            return true; // phone ok
        }
        if(DEBUG) Log.i(TAG, "isPhoneSecure2");
        return false;
    }

    public boolean isMinimumJB() {
        boolean _isJB = false;

        try {
            // JELLY_BEAN is API level 16.
            _isJB = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
        } catch(Exception ex)  {
        }

        return _isJB;
    }

    public boolean isSupportNFC(Context context) {
        boolean _isAdapter = false;

        try {
            // When the manager or adapter is null the call throws, the result stays false and
            // isNfcOn keeps its old value.
            NfcManager _NFC_manager = (NfcManager)getSystemService(Context.NFC_SERVICE);
            NfcAdapter _NFC_adapter = _NFC_manager.getDefaultAdapter();
            isNfcOn = _NFC_adapter.isEnabled();
            _isAdapter = true;
        } catch (Exception ex) {
        }

        return _isAdapter;
    }

    private GoogleApiClient client;

    public boolean isIncludeSIM(Context context) {
        boolean _isSim;
        try {
            // From Android M (API 23) these permissions are granted at run time, so they are
            // checked and requested here; below M both flags count as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!phoneStateCheckInProcess) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        phoneStateCheckInProcess = true;
                        // The answer arrives later in onRequestPermissionsResult; until then
                        // PHONESTATE stays false and isPhoneSecure fails.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                PERMISSIONS_REQUEST_READ_PHONE_STATE);
                    } else {
                        PHONESTATE = true;
                    }
                }
                if (!smsCheckInProcess) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.SEND_SMS)
                            != PackageManager.PERMISSION_GRANTED) {
                        smsCheckInProcess = true;
                        // Both requests can be issued during the same call.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.SEND_SMS},
                                PERMISSIONS_REQUEST_SEND_SMS);
                    } else {
                        SMS = true;
                    }
                }
            } else {
                SMS = true;
                PHONESTATE = true;
            }
            // getSimSerialNumber needs READ_PHONE_STATE; without it the SecurityException, a
            // RuntimeException, is caught and the result is false, and a null serial also gives
            // false.
            TelephonyManager tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tmanager.getSimSerialNumber() == null)
                _isSim = false;
            else
                _isSim = true;
        } catch(RuntimeException ex) {
            _isSim = false;
        }
        return _isSim;
    }

    /**
     * Request codes that route each permission answer to its branch in onRequestPermissionsResult.
     */
    public final int PERMISSIONS_REQUEST_SEND_SMS = 11;
    public final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 10;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                // An empty grantResults, as when the request is cancelled, counts as a denial.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Intent mStartActivity = new Intent(MainActivity.this, MainActivity.class);
                    int mPendingIntentId = 123456;
                    // Schedules MainActivity to start 100 ms from now, then ends the process, so
                    // the app comes back in a fresh process with the permission in force.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(MainActivity.this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager)MainActivity.this.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    PHONESTATE = true;
                    phoneStateCheckInProcess = false;
                    System.exit(0);
                } else {
                    // The in-process flag stays true, so isIncludeSIM does not ask again until the
                    // activity is recreated.
                    PHONESTATE = false;
                }
                break;

            case PERMISSIONS_REQUEST_SEND_SMS:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    SMS = true;
                    smsCheckInProcess = false;
                } else {
                    SMS = false;
                }
                break;

            default:
                break;
        }
    }

    public boolean isSupportHCE() {
        boolean _isHCE = false;
        try {
            // True when the platform declares NFC host card emulation.
            _isHCE                 = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        } catch(Exception ex) {
        }
        return _isHCE;
    }

    public boolean isHasScreenLock(Context context) {
        boolean _hasSomethingLock = false;
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
            // isKeyguardSecure is true when opening the lock screen needs a secret such as a PIN,
            // pattern or password.
            if (keyguardManager.isKeyguardSecure()) _hasSomethingLock = true;
        } catch (Exception ex) {
        }

        return _hasSomethingLock;
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW, // TODO: choose an action type.
                "Main Page", // TODO: Define a title for the content shown.
                // TODO: If you have web page content that matches this app activity's content,
                // make sure this auto-generated web page URL is correct.
                // Otherwise, set the URL to null.
                Uri.parse("http://host/path"),
                // TODO: Make sure this auto-generated app URL is correct.
                Uri.parse("android-app://hu.quatelor.hce/http/host/path")
        );
        // Only while the splash is showing: hides the action bar now, starts indexing, and 3000 ms
        // later hides the splash and restores the bar and container.
        if (findViewById(R.id.splash).getVisibility() == View.VISIBLE) {
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.i("tag", "This'll run 300 milliseconds later");
                    findViewById(R.id.splash).setVisibility(View.INVISIBLE);
                    restoreActionBar();
                }
            };

            handler.postDelayed(runnable, 3000);

            AppIndex.AppIndexApi.start(client, viewAction);
            hideActionBar();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW, // TODO: choose an action type.
                "Main Page", // TODO: Define a title for the content shown.
                // TODO: If you have web page content that matches this app activity's content,
                // make sure this auto-generated web page URL is correct.
                // Otherwise, set the URL to null.
                Uri.parse("http://host/path"),
                // TODO: Make sure this auto-generated app URL is correct.
                Uri.parse("android-app://hu.quatelor.hce/http/host/path")
        );
        // Ends the indexing view and disconnects the client connected in onStart.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * @brief Ha korábban le volt tárolva az AZON/kulcs, akkor törlésre kerül az ügyfél azonosítójával.
     */
    private void clear_AZON(){
        // Overwrites the key file with one byte and mirrors it in AZON, so a later readFile of fn
        // returns a one-byte array rather than an empty one.
        byte [] bytes = {0};
        storemydata(fn, bytes);
        AZON = bytes;
    }

    private void storemydata(String fn, byte[] b) {
        if (DEBUG) Log.i(TAG, "storemydata");
        FileOutputStream outputStream;
        try {
            // MODE_PRIVATE replaces any existing contents; failures are only logged, so callers
            // can't tell that the write failed.
            outputStream = openFileOutput(fn, Context.MODE_PRIVATE);
            outputStream.write(b);
            outputStream.close();
        } catch (Exception e) {
            Log.e("MainActivity", "Error in storing data");
        }
        if (DEBUG) Log.i(TAG, "storemydata 2");
    }

    private byte[] readFile(File path, String fn){
        if (DEBUG) Log.i(TAG, "readFile");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        InputStream is;
        try {
            File f = new File(path, fn);
            is = new BufferedInputStream(new FileInputStream(f));
            // Reads one byte per loop while available reports more; a 5-byte file takes 5
            // iterations and returns those 5 bytes, and an I/O error returns the bytes read so
            // far.
            while (is.available() > 0) {
                bos.write(is.read());
            }
            is.close();
        } catch (FileNotFoundException x) {
            if (DEBUG) Log.i("SW_HCE", x.getMessage());
            Log.e("MainActivity", "File not found! " + x.getMessage());
        } catch (IOException xx) {
            Log.e("MainActivity", "I/O Error! " + xx.getMessage());
        }
        if (DEBUG) Log.i(TAG, "readFile 2");
        return bos.toByteArray();
    }
    /**
     * Cached result of isPhoneSecure, set in onCreate and onResume and read by onSectionAttached.
     */
    boolean sec = false;

    @Override public void onBackPressed() {
        // Back closes the activity directly, without calling the superclass.
        finish();
    }
}
