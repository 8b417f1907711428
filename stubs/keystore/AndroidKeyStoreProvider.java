// Stand-in for the phone's key store: a JCA provider named "AndroidKeyStore" whose KeyStore lives in
// memory. Its KeyPairGenerator "RSA" takes a KeyPairGeneratorSpec (alias, key size), makes a real
// RSA pair and keeps the private key under the alias with a certificate of the public key.
// The start and the tests install it with Security.addProvider before the app runs, as the phone
// has it; a new provider is a key store with no entries.
package keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each KeyStore and KeyPairGenerator that this provider hands out shares the provider's single
 * entries map. A pair generated under an alias is therefore what getEntry returns on any of its
 * key stores, for as long as that provider object lives.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the phone's key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(entries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(entries);
            }
        });
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, KeyStore.PrivateKeyEntry> entries;
        private KeyPairGeneratorSpec spec;

        Generator(Map<String, KeyStore.PrivateKeyEntry> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec expected");
            }
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(spec.getKeySize());
                KeyPair pair = rsa.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] {new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The key store: load(null) and getEntry(alias, null) are what the phone's callers use. */
    static final class Store extends KeyStoreSpi {
        private final Map<String, KeyStore.PrivateKeyEntry> entries;

        Store(Map<String, KeyStore.PrivateKeyEntry> entries) {
            this.entries = entries;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return entries.get(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        /**
         * The phone's key store can check aliases, list them, give its size, read keys and
         * certificates, and delete entries. This stub supports only getEntry and load, and each
         * other call below throws UnsupportedOperationException.
         */
        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** The certificate that holds a generated pair's public key; it is neither encoded nor signed. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        /**
         * The phone's key store gives an encoded, self-signed X.509 certificate for a generated
         * pair. This one throws on getEncoded and on both verify methods, so it only hands back
         * the public key.
         */
        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("not encoded");
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("not signed");
        }

        @Override
        public String toString() {
            return "certificate of " + publicKey;
        }
    }
}
