/*
 * Robolectric tests of the registration section: the web page it loads, which URLs its
 * WebViewClient lets load in place, and the JavaScript bridge (RegFragment.JSInterface) that
 * TestPhone.bridge takes from a started activity. The bridge tests walk through registration.
 * nokey hands out a modulus, and sendEmailAddress sends the SIM serial and IMSI by SMS. setKey
 * then stores the encrypted key data and card number and restarts the app, and delkey drops the
 * key again.
 */
package hu.quatelor.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class RegFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStart.fitPhone();
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
    }

    @Test
    public void page_isLoadedWithTheBridgeAndKeepsOnlyAppAssets() throws Exception {
        MainActivity activity = AppStart.start();
        WebView webView = activity.findViewById(R.id.webwiew);
        // The page is read from the app's assets, and the next line shows the asset is not empty.
        assertEquals("file:///android_asset/reg_hu.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("reg_hu.html").read() > 0);
        assertTrue(TestPhone.bridge(activity) != null);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false lets the asset page load in the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/reg_hu.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        // Any other URL is overridden, and an https address is handed to an outside viewer through
        // ACTION_VIEW.
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com/", out.getDataString());
        // These are overridden too, even though each contains the asset path or the file scheme: a
        // ".." step, a host in a file URL, the http scheme, and a file outside the assets.
        for (String url : new String[] {"file:///android_asset/../data/x", "file://host/android_asset/a",
                "http://x/android_asset/a", "file:///sdcard/a.html"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        }
    }

    @Test
    public void registration_sendsTheSmsAndStoresTheKeyThenRestarts() throws Exception {
        RegFragment.JSInterface bridge = TestPhone.bridge(AppStart.start());
        String modulus = bridge.nokey();
        // The modulus comes as at least 500 lowercase hex digits.
        assertTrue(modulus.matches("[0-9a-f]{500,}"));

        assertTrue(bridge.sendEmailAddress("a@b.hu"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+36300000000", sms.getDestinationAddress());
        // There are two spaces before IMSI and one at the end. The same text is stored under
        // "sms".
        assertEquals("SIM=" + AppStart.SIM + ",EMAIL=a@b.hu  IMSI=" + AppStart.IMSI + " ", sms.getText());
        assertEquals(sms.getText(), new String(TestPhone.stored("sms")));
        // While the reply is awaited, the stored key data is reset to the single zero byte.
        assertArrayEquals(new byte[] {0}, TestPhone.stored("seawingkey"));

        // Key data of 48 zero bytes is encrypted for the handed-out modulus.
        byte[] key = TestPhone.encrypt(new byte[48], modulus);
        TestPhone.setKey(bridge, key, "1234");
        // setKey exits with status 0 and schedules a MainActivity restart alarm, as checked below.
        assertEquals(Integer.valueOf(0), TestPhone.exitStatus);
        assertEquals("1234", new String(TestPhone.stored("cardnum")));
        // The key is stored as received, still encrypted. getAzon on a new bridge decrypts it back
        // to 48 zero bytes.
        assertArrayEquals(key, TestPhone.stored("seawingkey"));
        assertArrayEquals(new byte[48], new RegFragment().new JSInterface(app).getAzon());
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(app.getSystemService(
                AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent()
                .getComponent().getClassName());
        // Once key data is stored, nokey returns an empty string.
        assertEquals("", bridge.nokey());

        bridge.delkey();
        assertArrayEquals(new byte[] {0}, TestPhone.stored("seawingkey"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // Without the phone-state permission, sendEmailAddress returns false.
        assertFalse(bridge.sendEmailAddress("c@d.hu"));
    }

    @Test
    public void setKey_thatDoesNotDecrypt_returnsFalseAndStoresNoKey() throws Exception {
        RegFragment.JSInterface bridge = TestPhone.bridge(AppStart.start());
        bridge.nokey();
        // A second started activity's bridge hands out another modulus.
        String otherModulus = TestPhone.bridge(AppStart.start()).nokey();
        assertFalse(bridge.setKey(TestPhone.hex(TestPhone.encrypt(new byte[48], otherModulus)), "1234"));
        // Data encrypted for that other modulus fails setKey, and nothing is stored under
        // seawingkey.
        assertEquals(0, TestPhone.stored("seawingkey").length);
    }

    @Test
    public void nokey_answersByTheStoredLength() throws Exception {
        MainActivity activity = AppStart.start();
        RegFragment reg = (RegFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Stored length decides the answer. One byte gets a new modulus, five bytes come back as
        // the stored bytes turned into a string, and 32 bytes give an empty string.
        TestPhone.store("seawingkey", new byte[1]);
        assertTrue(reg.new JSInterface(activity).nokey().matches("[0-9a-f]{500,}"));
        TestPhone.store("seawingkey", new byte[5]);
        assertEquals(new String(new byte[5]), reg.new JSInterface(activity).nokey());
        TestPhone.store("seawingkey", new byte[32]);
        assertEquals("", reg.new JSInterface(activity).nokey());

        TestPhone.store("seawingkey", new byte[0]);
        // Empty stored data with the key store provider removed makes nokey answer KEYERR.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        assertEquals("KEYERR", reg.new JSInterface(activity).nokey());
    }

    @Test
    public void bridge_tellsTheSimTheVersionAndTheNetwork() {
        RegFragment.JSInterface bridge = TestPhone.bridge(AppStart.start());
        assertEquals(AppStart.SIM, bridge.getSim());
        assertEquals(29, bridge.getversion());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Each row maps a network type to the nettype result: Wi-Fi 1, mobile 2, Ethernet 0.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 1}, {ConnectivityManager.TYPE_MOBILE, 2},
                {ConnectivityManager.TYPE_ETHERNET, 0}};
        for (int[] network : networks) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, network[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(network[1], bridge.nettype());
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, nettype also returns 0.
        assertEquals(0, bridge.nettype());
    }
}
