/*
 * Prepares fingerprint authentication tied to a keystore key, then starts listening. initialize
 * fetches the AndroidKeyStore KeyStore and an AES KeyGenerator, and must run before anything that
 * uses those fields. setupFingerprintAuth then generates the key, initialises an AES/CBC/PKCS7
 * cipher with it for encryption and wraps the cipher in a CryptoObject. Finally, a new
 * FingerprintAuthHandler listens with that object. Failures are printed and not rethrown, so later
 * steps run on whatever the earlier ones produced.
 */
package com.fentalin.security;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintKeyManager {

    FingerprintAuthHandler fingerprintCallback;
    private final Activity activity;
    private FingerprintManager.CryptoObject cryptoObject;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    public FingerprintKeyManager(Activity lockScreen, KeyguardManager keyguardManager) {
        this.activity = lockScreen;
    }

    /**
     * Looks up the key under the same alias that createKey writes; renaming one without the other
     * leaves the cipher uninitialised.
     */
    private void initCipher(Cipher cipher) {
        try {
            // AndroidKeyStore must be loaded before keys can be read, and it takes no stream,
            // hence null.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("fentalin" + "_key", null);
            // KeyPermanentlyInvalidatedException, which is thrown here after a new fingerprint
            // enrollment invalidates the key, is a subclass of InvalidKeyException. That is why it
            // has to be caught before the general catch.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            // The key was invalidated; the cipher stays uninitialised
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            System.out.println("Failed to init Cipher" + e);
        }
    }

    private void setupFingerprintAuth() {

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            System.out.println("Failed to get an instance of Cipher" + e);
        }
        // Passing true asks for the key to be invalidated by new enrollments, which createKey
        // applies only on API 24 and up.
        createKey("fentalin_key", true);
        initCipher(cipher);
        setCryptoObject(new FingerprintManager.CryptoObject(cipher));
    }

    private void startFingerprintListener(Activity lockScreen) {
        fingerprintCallback = new FingerprintAuthHandler(lockScreen, lockScreen.getSystemService(FingerprintManager.class));
        fingerprintCallback.startListening(cryptoObject);
    }

    /**
     * The block mode and padding must match the transformation in setupFingerprintAuth, or
     * cipher.init fails. Requiring user authentication means each use of the key needs a
     * fingerprint match through the CryptoObject.
     */
    public void createKey(String keyName, boolean invalidatedByEnrollment) {
        try {
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(
                    KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(
                    true).setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | ProviderException | CertificateException | IOException exc) {
            exc.printStackTrace();
        }
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void initialize() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            System.out.println("Failed to get an instance of KeyStore " + e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            System.out.println("Failed to get an instance of KeyGenerator " + e);
        }
        setupFingerprintAuth();
        // The listener starts only after setupFingerprintAuth has stored the CryptoObject that it
        // passes on.
        startFingerprintListener(activity);
    }
}
