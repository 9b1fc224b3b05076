/*
 * Compares the MD5 of an installed package's first signing certificate with an expected hex
 * digest. It fetches the signatures with GET_SIGNATURES, hashes the first entry, writes the hash
 * as lowercase hex and compares ignoring case. Null arguments, an unknown package, no signatures
 * or a missing MD5 algorithm all give false.
 */
package valledor.framework.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageUtil {

    /**
     * Check the installed package's signature against a digest
     * 
     * @param digest MD5 of the package's first signature, in hex
     */
    public static boolean isSignatureMatched(Context context, String pkgName, String digest) {
        if (context == null || pkgName == null || digest == null) {
            return false;
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return false;
            }

            // Only signatures[0] is hashed; further signers are ignored.
            byte[] hash = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder strb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff gives 0..255, so byte -1 prints as "ff"; the 16-byte MD5 becomes 32 hex
                // characters.
                strb.append(String.format("%02x", b & 0xff));
            }
            // equalsIgnoreCase accepts the expected digest in upper or lower case.
            return digest.equalsIgnoreCase(strb.toString());
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
