/*
 * Emulates an NFC card. On a SELECT command it loads an RSA-encrypted blob from app storage and
 * decrypts it with a keystore key, creating that key pair first if it is absent. It checks the SIM
 * serial and data version held in the blob, then answers with a one-byte welcome. The next command
 * is decrypted with a 16-byte key taken from the blob and answered with two encrypted 16-byte
 * blocks. Those blocks carry the reader's random value, the blob's first 16 bytes and an 8-byte
 * fold of the RSA modulus. A SELECT must come first, because getSeaData fills azonData and aesKey,
 * which the later commands need, and onDeactivated wipes that state so the next session reloads
 * it.
 */
package hu.quatelor.hce;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class MyHostApduService extends HostApduService {
    /**
     * The stored blob must be longer than this (at least 32 bytes) to be RSA-decrypted; a shorter
     * blob longer than one byte is replaced by a one-byte placeholder in getSeaData.
     */
    public static final int MIN_DATA_LEN = 31;
    private static final String TAG = "SW-HCE";
    /**
     * Incremented by every welcome message and never read here; static, so shared across service
     * instances.
     */
    public static int messageCounter = 0;
    /**
     * Reset to 0 by each welcome and incremented after each non-SELECT reply; only value 0 yields
     * the 32-byte challenge reply, so a second command in the same session gets an empty array.
     */
    public static int recordCounter = 0;
    public static String simSerial;
    public String s;
    public String cryptedCardNum;
    /**
     * Raw ciphertext read from file fn; becomes {0} when the key pair is regenerated, or the text
     * of a mismatch message when validation fails.
     */
    public byte[] AZON = null;
    private boolean DEBUG = false;
    private final String fn = "seawingkey";
    private boolean secenabled = false;
    private final String KEYNAME = "SeawHCE";
    private KeyStore.PrivateKeyEntry key;
    private final int dataversionCode = 1;
    private boolean generating = false;
    private boolean first_run = true;
    private NfcManager NFC_manager;
    private NfcAdapter NFC_adapter;
    private KeyStore ks;
    /**
     * Shared loop index reused by several methods; it holds no state between calls.
     */
    private int pos;
    /**
     * Decrypted blob: bytes 0..15 go back to the reader, 16..31 form aesKey, 32..39 hold the SIM
     * serial and byte 47 the data version.
     */
    private byte[] azonData;
    /**
     * Filled from azonData[16..31] on each successful SELECT and reused for the following
     * commands.
     */
    private final byte[] aesKey = new byte[16];
    private final AES aes = new AES();
    private Vibrator vib;
    private String ciphererror;


    /**
     * Dispatches on whether the APDU is a SELECT: SELECT gets a status or welcome byte, and any
     * other APDU goes through the challenge reply and getNextMessage; 0x11 is the refusal reply.
     */
    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        byte[] resp;
        if (DEBUG) {
            Log.i(TAG, "start");
        }
        if (selectAidApdu(apdu)) {   //received select AID, send Welcome message
            SharedPreferences myPref = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
            myPref.edit();
            // The "hce" preference defaults to enabled, so a missing preference still lets the
            // card answer.
            if (!myPref.getBoolean("hce", true)) {
                resp = new byte[]{(byte) 0x11};
            } else {
                // With "lockScreen" set, a locked device refuses before any file or keystore work
                // is done.
                if (myPref.getBoolean("lockScreen", false)) {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    boolean locked = km.inKeyguardRestrictedInputMode();
                    if (locked) {
                        resp = new byte[]{(byte) 0x11};
                        return resp;
                    }
                }
                // Reloads the blob, key and SIM check on every SELECT, since onDeactivated cleared
                // them; its -1 result is ignored and the outcome is judged from azonData below.
                getSeaData();
                if (DEBUG) {
                    Log.i(TAG, "AZON2 = " + AZON);
                }
                if (DEBUG) {
                    Log.i(TAG, "AZON2.length = " + String.valueOf(AZON.length));
                }
                // Copies bytes 16..31 as the symmetric key; e.g. a 48-byte blob gives aesKey =
                // azonData[16]..azonData[31].
                if (azonData != null && azonData.length >= 32) {
                    for (pos = 16; pos < 32; ++pos)
                        aesKey[pos - 16] = azonData[pos];
                    resp = getWelcomeMessage();
                } else {
                    if (DEBUG) {
                        Log.i(TAG, "Card not ready!");
                    }
                    // After a failed check azonData holds the mismatch text, e.g. "Sim serial "
                    // (11 bytes), which is sent to the reader as is.
                    resp = (azonData != null) ? azonData : new byte[]{(byte) 0x11};
                }
            }
        } else {
            // Stays empty unless the challenge reply below succeeds; without a loaded blob the
            // empty array is returned without vibration or counting.
            resp = new byte[]{};
            if (azonData != null && azonData.length >= 32) {
                try {
                    // Re-initialised for each command so the cipher starts from the same key
                    // state.
                    aes.init(aesKey);
                } catch (Exception exception) {
                    if (DEBUG) {
                        Log.i(TAG, "AES init error:" + exception.getMessage());
                    }
                }
                switch (recordCounter) {
                    case 0:
                        try {
                            // The reader's command is itself ciphertext; its first 8 plaintext
                            // bytes are taken as the reader's random value.
                            byte[] _decyptedApdu = aes.decrypt(apdu);
                            // The shown string is read from file "cardnum" by getSeaData, or is
                            // empty if that file was missing.
                            Toast.makeText(getApplicationContext(), "Card: " + cryptedCardNum, Toast.LENGTH_SHORT).show();
                            byte[] _randomAndAzon = new byte[16];
                            byte[] _response = new byte[32];

                            // First block: the reader's random value followed by azonData[0..7].
                            for (pos = 0; pos < 8; ++pos) {
                                _randomAndAzon[pos] = _decyptedApdu[pos]; // Random number
                            }
                            for (pos = 0; pos < 8; ++pos) {
                                _randomAndAzon[pos + 8] = azonData[pos]; // First 8 bytes of AZON
                            }
                            byte[] _encryptedRandomAndAzon = aes.encrypt(_randomAndAzon); // Encrypt it

                            // Only the first 16 bytes of each encryption output are kept, giving a
                            // 32-byte reply of two blocks.
                            for (pos = 0; pos < 16; ++pos) {
                                _response[pos] = _encryptedRandomAndAzon[pos];
                            }
                            try {
                                // Re-initialised again so the second block is encrypted
                                // independently of the first.
                                aes.init(aesKey);
                            } catch (Exception exception) {
                                if (DEBUG) {
                                    Log.i(TAG, "AES init error:" + exception.getMessage());
                                }
                            }
                            // Second block: azonData[8..15] followed by the 8-byte fold of the RSA
                            // modulus, which ties the reply to this device's key pair.
                            for (pos = 0; pos < 8; ++pos) {
                                _randomAndAzon[pos] = azonData[pos + 8]; // Last 8 bytes of AZON
                            }
                            byte[] _hashedPubkey = getHash();
                            for (pos = 0; pos < 8; ++pos) {
                                _randomAndAzon[pos + 8] = _hashedPubkey[pos]; // Hashed RSA Key
                            }
                            _encryptedRandomAndAzon = aes.encrypt(_randomAndAzon); // Encrypt it
                            for (pos = 0; pos < 16; ++pos) {
                                _response[pos + 16] = _encryptedRandomAndAzon[pos];
                            }
                            resp = _response;

                        } catch (Exception exception) {
                            if (DEBUG) {
                                Log.i(TAG, "AES error:" + exception.getMessage());
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Increments recordCounter and may vibrate, so even the empty reply to a later
                // command advances the counter.
                resp = getNextMessage(resp);    //get next
            }
        }
        return resp;
    }

    @Override
    public void onDeactivated(int reason) {
        try {
            for (pos = 0; pos < azonData.length; ++pos)
                azonData[pos] = 0;
        } catch (Exception ex) {
        }
        AZON = null;
        key = null;
        ks = null;
        if (DEBUG) {
            Log.i(TAG, "Deactivated: " + reason);
        }
    }

    private boolean selectAidApdu(byte[] apdu) {
        // Matches CLA 0x00 with INS 0xA4 (SELECT); other bytes of the command, including the AID,
        // are not checked here.
        return apdu.length >= 2 && apdu[0] == (byte) 0 && apdu[1] == (byte) 0xa4;
    }

    public byte[] getAzon() {
        // Returns a one-byte zero array for a missing or short blob, which fails the length checks
        // in getSeaData and processCommandApdu.
        if (AZON == null || AZON.length < MIN_DATA_LEN)
            return new byte[1];
        else
            return decodeRsaPubencoded(AZON);
    }

    /**
     * Decrypts with the private key held in field key using RSA PKCS#1 padding. On error it shows
     * the message, records it in ciphererror and returns an empty array; the empty array then
     * fails the length check in getSeaData and reports "Version".
     */
    private byte[] decodeRsaPubencoded(byte[] data) {
        String s = "";
        byte[] dat = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            if (cipher != null) {
                cipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
                dat = cipher.doFinal(data);
            } else {
                s = "No cipher?";
            }
        } catch (NoSuchAlgorithmException e) {
            s = e.getMessage();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            s = e.getMessage();
        } catch (IllegalBlockSizeException e) {
            s = e.getMessage();
        } catch (BadPaddingException e) {
            s = e.getMessage();
        } catch (Exception e) {
            s = e.getMessage();
        }
        if (!s.equals("")) {
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
        }
        ciphererror = s;
        return dat;
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "0a1F" gives {0x0a, 0x1f}; the input must
     * have even length.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns -1 on a missing TelephonyManager, missing HCE feature, unreadable or null SIM
     * serial, no secure lock screen, or failed key generation, and 0 otherwise. Only on 0 can
     * azonData have been set from the blob.
     */
    int getSeaData() {
        if (DEBUG) {
            Log.i(TAG, "getSeaData 0");
        }
        PackageManager myPackageManager = getPackageManager();
        String SimNumber = "000000000";
        NFC_manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NFC_adapter = NFC_manager.getDefaultAdapter();
        if (DEBUG) {
            Log.i(TAG, "getSeaData 1");
        }
        TelephonyManager tmanager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (DEBUG) {
            Log.i(TAG, "getSeaData 2");
        }
        // Read before the SIM checks so AZON is set even when this method returns early.
        AZON = readFile(getFilesDir(), fn);
        if (DEBUG) {
            Log.i(TAG, "getSeaData 3");
        }
        // Repeats while the serial still equals the initial placeholder; each pass rechecks
        // telephony and HCE support before querying the SIM.
        while (SimNumber.equals("000000000")) {
            if (DEBUG) {
                Log.i(TAG, "getSeaData 4");
            }
            if (tmanager == null) {
                Toast.makeText(getApplicationContext(), "TelephonyManager is NULL?", Toast.LENGTH_SHORT).show();
                return -1;
            }
            if (DEBUG) {
                Log.i(TAG, "getSeaData 5");
            }
            if (!myPackageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                Toast.makeText(getApplicationContext(), "NFC HCE Missing!", Toast.LENGTH_SHORT).show();
                return -1;
            }
            if (DEBUG) {
                Log.i(TAG, "getSeaData 6");
            }
            if (DEBUG) {
                Log.i(TAG, "Start Activity Telephony " + ((tmanager != null) ? "OK" : "NULL"));
            }
            try {
                if (tmanager != null) {
                    SimNumber = tmanager.getSimSerialNumber();
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "getSimNumber err: ");
                return -1;
            }
            if (SimNumber == null)
                return -1;
        }
        s = "";
        // AndroidKeyStore needs API 19; on older versions ks stays unset and only a toast is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (DEBUG) {
                    Log.i(TAG, "getSeaData 7");
                }
                ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                if (DEBUG) {
                    Log.i(TAG, "ks loaded");
                }
                if (DEBUG) {
                    Log.i(TAG, "getSeaData 8");
                }
            } catch (KeyStoreException e) {
                s = e.getMessage();
            } catch (CertificateException e) {
                s = e.getMessage();
            } catch (NoSuchAlgorithmException e) {
                s = e.getMessage();
            } catch (IOException e) {
                s = e.getMessage();
            }
            // Keystore load errors are discarded here, so s is empty again before key generation
            // reuses it.
            if (!s.equals("")) {
                s = "";
            }
        } else {
            Toast.makeText(getApplicationContext(), "Minimum Kitkat (4.4) required!", Toast.LENGTH_SHORT).show();
        }
        if (DEBUG) {
            Log.i(TAG, "getSeaData 9");
        }
        secenabled = doesDeviceHaveSecuritySetup(this);
        if (DEBUG) {
            Log.i(TAG, "getSeaData 10");
        }
        // Refuses to go on without a secure keyguard (PIN, pattern or password).
        if (!secenabled) {                          //if secenabled =FALSE - no PIn or pattern!
            Toast.makeText(getApplicationContext(), "No PIN or Patter lock! Please set it!", Toast.LENGTH_SHORT).show();
            return -1;
        } else {
            simSerial = SimNumber;
            if (DEBUG) {
                Log.i(TAG, "getSeaData 11");
            }
            cryptedCardNum = new String(readFile(getFilesDir(), "cardnum"));
            if (DEBUG) {
                Log.i(TAG, "getSeaData 12");
            }
            // && binds tighter than ||, so a null blob or one of 2..30 bytes becomes {0}, while an
            // empty or one-byte blob is kept.
            if (AZON == null || AZON.length < MIN_DATA_LEN && AZON.length > 1)
                AZON = new byte[1];
            // No key pair under KEYNAME means any stored blob was encrypted for another key, so
            // clearAzon resets it before a new 2048-bit RSA pair is made.
            if (!getSeaKey()) {                                              //no key in the keystore yet
                if (DEBUG) {
                    Log.i(TAG, "getSeaData 13");
                }
                if (DEBUG) {
                    Log.i(TAG, "No PKI yet.");
                }
                Calendar nb = Calendar.getInstance();
                Calendar na = Calendar.getInstance();
                // The certificate is valid from now for 20 years.
                na.add(Calendar.YEAR, 20);
                clearAzon();
                Toast.makeText(getApplicationContext(), "Generate PKI key", Toast.LENGTH_SHORT).show();
                try {
                    KeyPairGeneratorSpec kps = new KeyPairGeneratorSpec.Builder(this)
                            .setAlias(KEYNAME)
                            .setKeyType("RSA")
                            .setKeySize(2048)
                            .setSubject(new X500Principal("CN=QuatelorHCE"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(nb.getTime())
                            .setEndDate(na.getTime())
                            .build();

                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    kpg.initialize(kps);
                    kpg.generateKeyPair();
                    Toast.makeText(getApplicationContext(), "RSA PKI Key Generated!", Toast.LENGTH_SHORT).show();
                } catch (NoSuchAlgorithmException e) {
                    s = e.getMessage();
                } catch (NoSuchProviderException e) {
                    s = e.getMessage();
                } catch (InvalidAlgorithmParameterException e) {
                    s = e.getMessage();
                } catch (IllegalStateException e) {
                    s = e.getMessage();
                }
                if (!s.equals("")) {
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                    return -1;
                } else if (!KeyChain.isBoundKeyAlgorithm("RSA")) {
                    Toast.makeText(getApplicationContext(), "Hardware keystore required!", Toast.LENGTH_SHORT).show();
                    return -1;
                }
            }
            // After clearAzon AZON is one byte, so a fresh key pair skips decryption until a new
            // blob is written.
            if (AZON.length > MIN_DATA_LEN) {
                if (DEBUG) {
                    Log.i(TAG, "getSeaData 14");
                }
                azonData = getAzon();
                String s = "";
                if (DEBUG) {
                    Log.i(TAG, "getSeaData 15");
                }
                if (azonData.length > 32) {
                    byte[] datsim = new byte[8];
                    BigInteger bigsim;
                    // A serial with non-digit characters, or of at most two characters, keeps only
                    // its digits, e.g. "89AB12" becomes 8912.
                    if (SimNumber.matches("[0-9]+") && SimNumber.length() > 2)  //otherwise strip non-digit chars
                        bigsim = new BigInteger(SimNumber);
                    else {
                        StringBuilder TmpSimNumber = new StringBuilder(SimNumber.length());
                        for (int i = 0; i < SimNumber.length(); i++) {
                            if (String.valueOf(SimNumber.charAt(i)).matches("[0-9]+")) {
                                TmpSimNumber.append(SimNumber.charAt(i));
                            }
                        }
                        SimNumber = TmpSimNumber.toString();
                        bigsim = new BigInteger(SimNumber);
                    }
                    byte datver = azonData[47];
                    // Bytes 32..39 are read as a signed big-endian number and compared with the
                    // SIM serial's numeric value.
                    for (int i = 0; i < 8; ++i)
                        datsim[i] = azonData[i + 32];
                    if (!(new BigInteger(datsim).equals(bigsim)))
                        s = "Sim serial";
                    // Byte 47 is the data version; any value below 1, including negative bytes
                    // 0x80..0xFF, is rejected.
                    if (datver < 1) {
                        if (datver < 1)
                            s = "Data version";
                    }
                } else
                    s = "Version";
                if (DEBUG) {
                    Log.i(TAG, "getSeaData 16");
                }
                if (!s.equals("")) {
                    // The message (plus a trailing space) replaces both the blob and the decrypted
                    // data, so the next SELECT reply carries it as text.
                    azonData = AZON = (s + " ").getBytes();
                    Toast.makeText(getApplicationContext(), s + " mismatch\r\nPlease uninstall!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return 0;
    }

    /**
     * Copies the file byte by byte while available() reports data; a missing or unreadable file
     * gives an empty or partial array and a toast, never null.
     */
    public byte[] readFile(File path, String fn) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            File f = new File(path, fn);
            InputStream is = new BufferedInputStream(new FileInputStream(f));
            while (is.available() > 0)
                bos.write(is.read());
            is.close();
        } catch (FileNotFoundException x) {
            if (DEBUG) {
                Log.i("SW_HCE", x.getMessage());
            }
            Toast.makeText(getApplicationContext(), "File not found! " + x.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IOException xx) {
            Toast.makeText(getApplicationContext(), "I/O Error! " + xx.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return bos.toByteArray();
    }

    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        return isPassOrPinSet(context);
    }

    /**
     * Looks up the entry under KEYNAME into field key; returns false with no message when the
     * entry is absent, and shows a toast when the lookup throws.
     */
    private boolean getSeaKey() {
        String s = "";
        try {
            key = (KeyStore.PrivateKeyEntry) ks.getEntry(KEYNAME, null);
            if (key != null) {
                generating = false;
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            s = e.getMessage();
        } catch (UnrecoverableEntryException e) {
            s = e.getMessage();
        } catch (KeyStoreException e) {
            s = e.getMessage();
        } catch (IllegalStateException e) {
            s = e.getMessage();
        } catch (ClassCastException e) {
            s = e.getMessage();
        }
        if (!s.equals(""))
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Writes a single zero byte to file fn and mirrors it in AZON, marking the blob as absent.
     */
    public void clearAzon() {
        byte[] bytes = {0};
        storeMyData(fn, bytes);
        AZON = bytes;
    }

    /**
     * Overwrites the app-private file; write failures are only shown as a toast.
     */
    public void storeMyData(String fn, byte[] data) {
        try {
            FileOutputStream outputStream = openFileOutput(fn, Context.MODE_PRIVATE);
            outputStream.write(data);
            outputStream.close();
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Write Error! " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the system LOCK_PATTERN_ENABLED setting; a missing setting logs an error and yields
     * false.
     */
    private static boolean isPatternSet(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean pattern = false;
        try {
            int lockPatternEnable = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED);
            pattern = lockPatternEnable == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return pattern;
    }

    /**
     * isKeyguardSecure covers PIN, pattern and password locks.
     */
    private static boolean isPassOrPinSet(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Starts a new exchange: resetting recordCounter makes the next command get the challenge
     * reply.
     */
    private byte[] getWelcomeMessage() {
        byte[] startbyte = {(byte) 0x00};
        messageCounter++;
        recordCounter = 0;
        if (DEBUG) {
            Log.i(TAG, "welcome msg");
        }
        return startbyte;
    }

    /**
     * Folds the public modulus into 8 bytes by XOR: hash[j] is the XOR of modulus bytes j, j+8,
     * j+16 and so on. A 2048-bit modulus with its top bit set serialises as 257 bytes with a
     * leading sign byte; 257 % 256 = 1 skips it, while a 256-byte form gives offset 0.
     */
    public byte[] getHash() {
        byte[] hash = new byte[8];
        byte[] modulus = ((RSAPublicKey) key.getCertificate().getPublicKey()).getModulus().toByteArray();
        int badmodulus = modulus.length % 256;  //skip the extra sign byte when the modulus comes out as 257 bytes
        int i;
        for (i = 0; i < 8; i++)
            hash[i] = modulus[i + badmodulus];
        for (i = 8; i < modulus.length - badmodulus; i++)
            hash[i % 8] = (byte) (hash[i % 8] ^ modulus[i + badmodulus]);
        return hash;
    }

    /**
     * Counts the reply, vibrates for 100 ms unless the "vibration" preference is off, and returns
     * the data unchanged.
     */
    private byte[] getNextMessage(byte[] dat) {
        recordCounter++;
        String tmp = "";
        if (DEBUG) {
            Log.i(TAG, "recordcounter: " + recordCounter);
        }
        if (DEBUG) {
            Log.i(TAG, "stop");
        }
        if (DEBUG) {
            tmp = byteArrayToHex(dat);
        }
        if (DEBUG) {
            Log.i(TAG, "send: " + tmp);
        }
        SharedPreferences myPref = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        myPref.edit();
        if (myPref.getBoolean("vibration", true)) {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vib.vibrate(100);
        }
        return dat;
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff avoids sign extension, e.g. (byte) 0xA4
     * gives "a4".
     */
    public static String byteArrayToHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

}
