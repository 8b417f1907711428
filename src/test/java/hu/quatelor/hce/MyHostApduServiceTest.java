/*
 * Robolectric tests of the card-emulation service's answers to reader commands. keyData builds key
 * data, TestPhone registers or stores it, and service() builds a fresh service. Each test sends
 * the select command and a challenge through processCommandApdu and checks the bytes returned,
 * toasts, vibration, key store entries and the wiped field. aes and challenge do the reader's side
 * of the exchange: challenges and answers are AES blocks under bytes 16..31 of the key data.
 */
package hu.quatelor.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyHostApduServiceTest {

    /**
     * The service treats these bytes as select. It answers 0x00 when ready and 0x11 when paused,
     * locked, unregistered, or unable to read the phone's state or SIM.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07};
    /**
     * Sixteen characters make exactly one AES block.
     */
    private static final byte[] CHALLENGE = "challenge-16byte".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same private file the service reads its settings from.
     */
    private final SharedPreferences preferences =
            app.getSharedPreferences("preferences", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        AppStart.fitPhone();
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
    }

    /** Key data: ID 0..15, AES key 16..31, SIM serial 32..39, data version 47. */
    private static byte[] keyData(String sim, int version) {
        // Bytes 40..46 stay zero.
        byte[] data = new byte[48];
        for (int i = 0; i < 32; i++) data[i] = (byte) (i + 1);
        byte[] serial = new BigInteger(sim).toByteArray();
        // The serial is right-aligned to end at byte 39. For example, 89361234567890 needs 47
        // bits, so toByteArray gives 6 bytes that land at 34..39. 12345678 is 0xBC614E, whose top
        // bit is set, so a leading zero byte gives 4 bytes at 36..39. A serial over 8 bytes would
        // make arraycopy throw.
        System.arraycopy(serial, 0, data, 40 - serial.length, serial.length);
        data[47] = (byte) version;
        return data;
    }

    private static MyHostApduService service() {
        // create() runs onCreate, so the service's setup has happened before the first command.
        return Robolectric.buildService(MyHostApduService.class).create().get();
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        // With no padding the input must be a multiple of 16 bytes. With a zero IV, a single block
        // is plain AES of that block.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /** The reader's challenge for key data: 16 bytes AES-encrypted under bytes 16..31. */
    private static byte[] challenge(byte[] data) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(data, 16, 32), CHALLENGE);
    }

    @Test
    public void reader_getsTheIdAndTheKeyHashAfterSelect_andThePhoneVibratesWhenSet() throws Exception {
        byte[] data = keyData(AppStart.SIM, 1);
        // register returns the modulus in hex. toByteArray may prepend a sign byte, which is why
        // the fold below reads the last 256 bytes.
        byte[] modulus = new BigInteger(TestPhone.register(data, "1234"), 16).toByteArray();
        byte[] hash = new byte[8];
        // XOR-folds the 256 bytes into 8: byte i goes into hash[i % 8], so hash[0] combines bytes
        // 0, 8, …, 248 of that tail.
        for (int i = 0; i < 256; i++) hash[i % 8] ^= modulus[modulus.length - 256 + i];

        MyHostApduService service = service();
        assertArrayEquals(new byte[] {0x00}, service.processCommandApdu(SELECT, null));
        byte[] answer = service.processCommandApdu(challenge(data), null);
        assertEquals(32, answer.length);
        byte[] key = Arrays.copyOfRange(data, 16, 32);
        // Each 16-byte half is decrypted alone with a zero IV.
        byte[] first = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(answer, 0, 16));
        byte[] second = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(answer, 16, 32));
        // The first half holds the first 8 challenge bytes and ID bytes 0..7. The second half
        // holds ID bytes 8..15 and the modulus hash.
        assertArrayEquals(Arrays.copyOfRange(CHALLENGE, 0, 8), Arrays.copyOfRange(first, 0, 8));
        assertArrayEquals(Arrays.copyOfRange(data, 0, 8), Arrays.copyOfRange(first, 8, 16));
        assertArrayEquals(Arrays.copyOfRange(data, 8, 16), Arrays.copyOfRange(second, 0, 8));
        assertArrayEquals(hash, Arrays.copyOfRange(second, 8, 16));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // No vibration preference is stored yet, and the service vibrates.
        assertTrue(shadowOf(vibrator).isVibrating());

        // A second of main-looper time lets that vibration end before the check with vibration
        // turned off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        preferences.edit().putBoolean("vibration", false).commit();
        service.processCommandApdu(SELECT, null);
        assertEquals(32, service.processCommandApdu(challenge(data), null).length);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void select_answersByPauseLockAndRegistration() throws Exception {
        TestPhone.register(keyData(AppStart.SIM, 1), "1234");
        MyHostApduService service = service();
        // Pausing through hce=false makes select answer 0x11.
        preferences.edit().putBoolean("hce", false).commit();
        assertArrayEquals(new byte[] {0x11}, service.processCommandApdu(SELECT, null));

        preferences.edit().putBoolean("hce", true).putBoolean("lockScreen", true).commit();
        // With lockScreen set, a locked keyguard makes select answer 0x11; once unlocked it
        // answers 0x00.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        assertArrayEquals(new byte[] {0x11}, service.processCommandApdu(SELECT, null));
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        assertArrayEquals(new byte[] {0x00}, service.processCommandApdu(SELECT, null));

        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // A fresh service is built for the phone-state permission case and for the null SIM serial
        // case.
        assertArrayEquals(new byte[] {0x11}, service().processCommandApdu(SELECT, null));
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(null);
        assertArrayEquals(new byte[] {0x11}, service().processCommandApdu(SELECT, null));

        // A stored single zero byte marks the phone as unregistered, the same value RegFragment's
        // delkey leaves.
        TestPhone.store("seawingkey", new byte[] {0});
        MyHostApduService unregistered = service();
        // A challenge before any select gets an empty answer.
        assertArrayEquals(new byte[0], unregistered.processCommandApdu(CHALLENGE, null));
        assertArrayEquals(new byte[] {0x11}, unregistered.processCommandApdu(SELECT, null));
    }

    @Test
    public void firstTap_withNoKey_makesTheKeyPairAndResetsTheData() throws Exception {
        // Five zero bytes are stored, while the key store AppStart.fitPhone set up holds no entry.
        TestPhone.store("seawingkey", new byte[5]);
        service().processCommandApdu(SELECT, null);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before its entries are read.
        keyStore.load(null);
        assertNotNull(keyStore.getEntry("SeawHCE", null));
        // The first select also resets the stored data to the single zero byte.
        assertArrayEquals(new byte[] {0}, TestPhone.stored("seawingkey"));
    }

    @Test
    public void select_toastsWhenTheKeyDataDoesNotFitThePhone() throws Exception {
        String modulus = TestPhone.register(keyData(AppStart.SIM, 1), "1234");
        // Each row gives the SIM serial, the data version and the words that open the toast.
        String[][] cases = {{"12345678", "1", "Sim serial"}, {AppStart.SIM, "0", "Data version"}};
        for (String[] mismatch : cases) {
            byte[] data = keyData(mismatch[0], Integer.parseInt(mismatch[1]));
            TestPhone.store("seawingkey", TestPhone.encrypt(data, modulus));
            // The answer is those words plus one space, as bytes.
            assertArrayEquals((mismatch[2] + " ").getBytes(), service().processCommandApdu(SELECT, null));
            assertEquals(mismatch[2] + " mismatch\r\nPlease uninstall!", ShadowToast.getTextOfLatestToast());
        }
        // Key data cut to 32 bytes, short of the 48 keyData builds, is answered as a version
        // mismatch.
        TestPhone.store("seawingkey", TestPhone.encrypt(Arrays.copyOf(keyData(AppStart.SIM, 1), 32), modulus));
        assertArrayEquals("Version ".getBytes(), service().processCommandApdu(SELECT, null));
        assertEquals("Version mismatch\r\nPlease uninstall!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deactivation_wipesTheKeyData() throws Exception {
        byte[] data = keyData(AppStart.SIM, 1);
        TestPhone.register(data, "1234");
        MyHostApduService service = service();
        service.processCommandApdu(SELECT, null);
        // After a select, azonData holds the decrypted key data.
        Field decrypted = MyHostApduService.class.getDeclaredField("azonData");
        decrypted.setAccessible(true);
        assertArrayEquals(data, (byte[]) decrypted.get(service));

        service.onDeactivated(MyHostApduService.DEACTIVATION_LINK_LOSS);
        // Deactivation overwrites it with 48 zero bytes.
        assertArrayEquals(new byte[48], (byte[]) decrypted.get(service));
    }

    @Test
    public void boot_startsTheCardService() {
        // The boot broadcast alone starts the service, with no activity involved.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyHostApduService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
