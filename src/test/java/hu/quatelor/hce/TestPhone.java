package hu.quatelor.hce;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Permission;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.robolectric.RuntimeEnvironment;

/** The tests' helpers: a trap for System.exit, the app's files and a registration through its bridge. */
final class TestPhone {

    /** The status of the last System.exit that was trapped, null when none was. */
    static Integer exitStatus;

    private TestPhone() {
    }

    /** Makes System.exit record its status and throw instead of ending the tests. */
    static void trapExit() {
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    /** Writes one of the app's files, as the app would have left it. */
    static void store(String name, byte[] data) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /** One of the app's files, empty when there is none. */
    static byte[] stored(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    /** The bridge object that RegFragment hands its WebView as "Android". */
    static RegFragment.JSInterface bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webwiew);
        return (RegFragment.JSInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Key data RSA-encrypted (PKCS#1) under a modulus that nokey() gave. */
    static byte[] encrypt(byte[] data, String modulus) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulus, 16), BigInteger.valueOf(65537))));
        return rsa.doFinal(data);
    }

    static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** Hands the bridge a key that decrypts, with System.exit, which restarts the app, trapped. */
    static void setKey(RegFragment.JSInterface bridge, byte[] key, String cardNumber) {
        trapExit();
        try {
            bridge.setKey(hex(key), cardNumber);
        } catch (SecurityException restart) {
            // trapped System.exit
        }
    }

    /** Registers the fit phone from the app's start; returns the key pair's modulus. */
    static String register(byte[] keyData, String cardNumber) throws Exception {
        RegFragment.JSInterface bridge = bridge(AppStart.start());
        String modulus = bridge.nokey();
        setKey(bridge, encrypt(keyData, modulus), cardNumber);
        return modulus;
    }
}
