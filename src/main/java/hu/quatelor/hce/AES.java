/*
 * AES in CBC mode without padding over a single key: init stores the key and zeroes two IVs,
 * encrypt and decrypt each build a new Cipher with that key, and close drops it. init must run
 * first, and input lengths must be multiples of 16 bytes.
 */
package hu.quatelor.hce;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AES {
    /**
     * Static, so every instance shares them; ivr serves decrypt and ivs serves encrypt.
     */
    private static byte[] ivr;
    private static byte[] ivs;
    private SecretKeySpec skey;

    public byte[] decrypt(byte[] encrypted) throws Exception {
        Cipher dcipher = Cipher.getInstance("AES/CBC/NoPadding");
        dcipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(ivr));
        return dcipher.doFinal(encrypted);
    }

    public byte[] encrypt(byte[] input)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(ivs));
        byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
        int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
        ctLength += cipher.doFinal(cipherText, ctLength);
        return cipherText;
    }

    // 16 byte key, zero IVs
    public void init(byte[] k) {
        ivs = new byte[16];
        ivr = new byte[16];

        for (int j = 0; j < 16; j++) {
            ivr[j] = ivs[j] = 0;
        }
        skey = new SecretKeySpec(k, "AES");
    }

    public void close() {
        skey = null;
    }

}
