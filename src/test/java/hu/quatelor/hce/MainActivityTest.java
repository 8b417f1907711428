/*
 * Robolectric tests that drive MainActivity on the phone that AppStart.fitPhone prepares before
 * each test. Each test changes one part of that phone (a stored card number, NFC, the screen lock,
 * permissions, preferences, an installed companion app). It then checks the section in the
 * container, the drawer entries, the activities, services and alarms started, and the permission
 * requests. Most tests start through AppStart.start, which waits past the splash. section reads
 * the fragment now in the container, and pick taps a drawer row and drains the main looper so the
 * resulting fragment transaction has run before anything is asserted.
 */
package hu.quatelor.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page that picking the companion entry opens when no launcher activity of that package is
     * installed.
     */
    private static final String STORE =
            "https://play.google.com/store/apps/details?id=hu.quatelor.kiholvan";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStart.fitPhone();
    }

    @After
    public void tearDown() {
        // Removes any security manager a test installed through TestPhone.trapExit, so later tests
        // can exit and run normally.
        System.setSecurityManager(null);
    }

    private static Fragment section(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void pick(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start_showsSplashThenRegistrationUnderTheTitle() {
        // This test builds the activity itself instead of calling AppStart.start, so it can look
        // at the screen before the splash delay has passed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        // Three seconds of main-looper time lets the splash's delayed switch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Quatelor HCE", activity.getSupportActionBar().getTitle());
        // With no card number stored, the first section after the splash is registration.
        assertTrue(section(activity) instanceof RegFragment);
        // Starting the app also starts the card-emulation service.
        assertEquals(MyHostApduService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void drawer_withoutCardNumber_listsAllSectionsAndOpensThem() {
        MainActivity activity = AppStart.start();
        // All three resource entries are present, in order, because no card number is stored.
        assertArrayEquals(new String[] {"Kártyák", "Regisztráció", "KiHolVan"}, AppStart.drawerEntries(activity));

        pick(activity, 0);
        assertTrue(section(activity) instanceof HomeFragment);
        // AppStart.texts joins the visible TextViews of the home layout, each followed by a
        // newline.
        assertEquals("Beléptető\nHűség\nJegy\n", AppStart.texts(section(activity).getView()));
        pick(activity, 1);
        assertTrue(section(activity) instanceof RegFragment);
    }

    @Test
    public void drawer_withCardNumber_leavesOutRegistrationAndOpensOnHome() throws Exception {
        // The card number is stored before the start, so it is already there when the drawer list
        // is built.
        TestPhone.store("cardnum", "1234".getBytes());
        MainActivity activity = AppStart.start();
        assertArrayEquals(new String[] {"Kártyák", "KiHolVan"}, AppStart.drawerEntries(activity));
        assertTrue(section(activity) instanceof HomeFragment);

        // With registration dropped, the list reads [Kártyák, KiHolVan], so position 1 is the
        // companion entry. The companion app isn't installed, so its store page opens and home
        // stays in the container.
        pick(activity, 1);
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(section(activity) instanceof HomeFragment);
    }

    @Test
    public void cardTabs_showTheirViewAgainWhenTheyComeBack() {
        FragmentManager fragments = AppStart.start().getSupportFragmentManager();
        for (Fragment tab : new Fragment[] {new Belepteto(), new Huseg(), new Jegy()}) {
            // commitNow puts the tab in the container at once, so getView already returns its view
            // on the next line.
            fragments.beginTransaction().replace(R.id.container, tab).commitNow();
            View view = tab.getView();
            fragments.beginTransaction().replace(R.id.container, new HomeFragment()).addToBackStack(null).commit();
            fragments.executePendingTransactions();
            // Popping the back stack takes HomeFragment off and puts the tab back. assertSame then
            // holds only if the tab reuses its first view instead of inflating a new one.
            fragments.popBackStackImmediate();
            assertSame(view, tab.getView());
        }
    }

    @Test
    public void companion_startsTheAppOrItsStorePageThenShowsTheLastSection() {
        MainActivity activity = AppStart.start();
        // Without a card number the companion is at position 2.
        pick(activity, 2);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertTrue(section(activity) instanceof RegFragment);

        ComponentName companion = new ComponentName("hu.quatelor.kiholvan", "hu.quatelor.kiholvan.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the companion package makes the second pick start
        // that activity instead of the store page.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(companion);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(companion, launcher);
        pick(activity, 2);
        assertEquals(companion, shadowOf(activity).getNextStartedActivity().getComponent());
        // In both cases the section shown before the pick stays in the container.
        assertTrue(section(activity) instanceof RegFragment);
    }

    @Test
    public void readiness_showsWhatThePhoneLacksAndResetStartsAgain() {
        // Two of the four checks now fail: NFC is off and the lock screen isn't secure.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        MainActivity activity = AppStart.start();
        assertTrue(section(activity) instanceof SecurityFragment);
        pick(activity, 0);
        // Once the phone fails a check, the security section stays in the container even when a
        // drawer entry is picked.
        assertTrue(section(activity) instanceof SecurityFragment);

        View screen = section(activity).getView();
        // Each row holds a checkbox id and 1 if that check passes. NFC and the lock fail here,
        // while the SIM and the phone status pass.
        int[][] boxes = {{R.id.NfcStatus_checkBox, 0}, {R.id.SIM_checkBox, 1},
                {R.id.Lockscreen_checkBox, 0}, {R.id.PhoneStatus_checkBox, 1}};
        for (int[] box : boxes) {
            CheckBox checkBox = screen.findViewById(box[0]);
            assertEquals(box[1] == 1, checkBox.isChecked());
            // A passing check is shown checked in black, a failing one unchecked in red.
            assertEquals(box[1] == 1 ? Color.BLACK : Color.RED, checkBox.getCurrentTextColor());
        }

        // Reset starts MainActivity anew.
        screen.findViewById(R.id.reset_Btn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissions_areAskedForAndTheirGrantsTakeEffect() {
        // With only the phone-state permission denied, the start asks for it alone, with request
        // code 10.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowActivity.PermissionsRequest request = shadowOf(AppStart.start()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        assertEquals(10, request.requestCode);

        // The phone-state permission is still denied from the first start. The last request is now
        // for SEND_SMS with code 11, and the security section is shown.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        MainActivity activity = AppStart.start();
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS}, request.requestedPermissions);
        assertEquals(11, request.requestCode);
        assertTrue(section(activity) instanceof SecurityFragment);

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        activity.onRequestPermissionsResult(11, new String[] {Manifest.permission.SEND_SMS}, granted);
        // The SMS grant alone, reported under code 11, does not make isPhoneSecure return true.
        assertFalse(activity.isPhoneSecure());

        // TestPhone.trapExit makes System.exit surface here as a SecurityException and records its
        // status in TestPhone.exitStatus.
        TestPhone.trapExit();
        long now = System.currentTimeMillis();
        try {
            activity.onRequestPermissionsResult(10,
                    new String[] {Manifest.permission.READ_PHONE_STATE}, granted);
        } catch (SecurityException exit) {
            // trapped System.exit
        }
        // The phone-state grant under code 10 exits with status 0 after scheduling an alarm that
        // starts MainActivity again.
        assertEquals(Integer.valueOf(0), TestPhone.exitStatus);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm's trigger time lies between now+100 and now+1100 milliseconds.
        assertTrue(alarm.triggerAtTime >= now + 100 && alarm.triggerAtTime < now + 1100);
        // After the code 10 grant, all checks pass.
        assertTrue(activity.isPhoneSecure());
    }

    @Test
    public void optionsMenu_showsAndSavesTheSettings() {
        // The test uses the same private "preferences" file the app reads, so values written here
        // are what the menu shows.
        SharedPreferences preferences = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("vibration", false).putBoolean("lockScreen", true).commit();
        MainActivity activity = AppStart.start();
        // A PopupMenu supplies a real Menu that the activity's onCreateOptionsMenu can fill,
        // without an action bar.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.container)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.vibration).isChecked());
        // Pause shows checked while no hce value is stored. Selecting it below stores hce as
        // false.
        assertTrue(menu.findItem(R.id.pause).isChecked());
        assertTrue(menu.findItem(R.id.lockscreen).isChecked());

        // Each selection flips its setting and saves it: vibration becomes true, hce false and
        // lockScreen false.
        activity.onOptionsItemSelected(menu.findItem(R.id.vibration));
        activity.onOptionsItemSelected(menu.findItem(R.id.pause));
        activity.onOptionsItemSelected(menu.findItem(R.id.lockscreen));
        assertTrue(preferences.getBoolean("vibration", false));
        assertFalse(preferences.getBoolean("hce", true));
        assertFalse(preferences.getBoolean("lockScreen", true));
    }

    @Test
    public void isPhoneSecure_failsForEachMissingCheck() {
        MainActivity activity = AppStart.start();
        // On the fitted phone all four checks pass.
        assertTrue(activity.isPhoneSecure());

        // Each check is turned off alone and restored before the next one, so every false result
        // below comes from that single check.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        assertFalse(activity.isPhoneSecure());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        assertFalse(activity.isPhoneSecure());
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(null);
        assertFalse(activity.isPhoneSecure());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(AppStart.SIM);

        // The last check isn't restored, since the test ends here.
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false);
        assertFalse(activity.isPhoneSecure());
    }
}
