package hu.quatelor.hce;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Permission;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/** The tests' helpers: a trap for System.exit and a registration through the app's bridge. */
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

    /** The bridge object that RegFragment hands its WebView as "Android". */
    static RegFragment.JSInterface bridge(MainActivity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.webwiew);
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

    /** Registers the fit phone from the app's start; returns the key pair's modulus. */
    static String register(byte[] keyData, String cardNumber) throws Exception {
        RegFragment.JSInterface bridge = bridge(AppStart.start());
        String modulus = bridge.nokey();
        trapExit();
        try {
            bridge.setKey(hex(encrypt(keyData, modulus)), cardNumber);
        } catch (SecurityException restart) {
            // setKey restarts the app with System.exit.
        }
        return modulus;
    }
}
