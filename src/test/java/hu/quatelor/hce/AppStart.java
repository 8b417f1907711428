package hu.quatelor.hce;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.security.Security;
import java.time.Duration;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: MainActivity on a Robolectric phone that is fit for it, past the splash, and
 * what its screen shows. README: mvn -q test -Dtest=AppStart (the test command leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static final String SIM = "89361234567890";
    public static final String IMSI = "216301234567890";

    /** Makes the Robolectric phone a fit one (NFC on, HCE, SIM, screen lock, permissions). */
    public static void fitPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(SIM);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS);
        // The phone's key store, empty as on a new phone.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Starts MainActivity and runs the main looper past the splash. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** The drawer's entries, as the user sees them. */
    public static String[] drawerEntries(AppCompatActivity activity) {
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        String[] entries = new String[drawer.getAdapter().getCount()];
        for (int i = 0; i < entries.length; i++) entries[i] = (String) drawer.getAdapter().getItem(i);
        return entries;
    }

    /** The texts that a view shows, its children's included. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        if (view instanceof WebView) return shadowOf((WebView) view).getLastLoadedUrl() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    @Test
    public void start_showsTheScreen() {
        fitPhone();
        AppCompatActivity activity = start();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        System.out.print("Drawer:");
        for (String entry : drawerEntries(activity)) System.out.print(" [" + entry + "]");
        System.out.println();
        System.out.print("Section:\n" + texts(activity.findViewById(R.id.container)));
    }
}
