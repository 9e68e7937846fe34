/*
 * Computes short hashes of the app's signing certificates. For each signature the package manager
 * reports, it SHA-256 hashes the package name and the certificate's character form, then keeps a
 * truncated Base64 string. The hashes are returned as a list.
 */
package com.fentalin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extends ContextWrapper so getPackageName and getPackageManager are answered by the wrapped
 * context passed to the constructor.
 */
public class AppSignatureHelper extends ContextWrapper {

    public AppSignatureHelper(Context base) {
        super(base);
    }

    /**
     * Hash the app signature
     */
    private static String hashAppSignature(String packageName, String signature) {
        // Package name and signature are joined by a single space; changing this separator or the
        // order changes every resulting hash.
        String appInfo = packageName + " " + signature;
        try {
            // Compute the MessageDigest
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = messageDigest.digest();

            // truncated into 9 bytes
            hashSignature = Arrays.copyOfRange(hashSignature, 0, 9);

            // encode into Base64
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            // Nine bytes are 72 bits, which Base64 encodes as exactly 12 characters with no
            // padding; only the first 11 are returned.
            return base64Hash.substring(0, 11);
        } catch (NoSuchAlgorithmException ignored) {
        }
        // Reached only when SHA-256 is unavailable; the caller skips null results.
        return null;
    }

    /**
     * Get all the app signatures for the current package
     */
    public ArrayList<String> getAppSignatureHashes() {
        final ArrayList<String> app_signature_hash_list = new ArrayList<>();
        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            // GET_SIGNATURES fills the signatures array, and one hash is produced for each entry,
            // in array order.
            Signature[] signatures = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                String hash = hashAppSignature(packageName, signature.toCharsString());
                if (hash != null) {
                    app_signature_hash_list.add(hash);
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        // If the package lookup throws NameNotFoundException, the list is returned as built so
        // far, which may be empty.
        return app_signature_hash_list;
    }
}
