/*
 * Hashes passwords with a random salt and checks passwords against stored hashes. encryptPassword
 * stores a salt followed by the SHA-1 digest of salt and password, encoded with Base64Codec.
 * checkPassword picks a check by the stored string's length: 40-character values go to the salted
 * SHA-1 check and 13-character values go to CryptPasswordHasher.crypt. One static MessageDigest
 * serves every call, so each use resets it inside a lock on it.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class PasswordHasher {
    private static final SecureRandom random = new SecureRandom();
    /**
     * The digest is shared by every call, so its reset, update and digest steps must run in one
     * synchronized block, or concurrent calls would mix their input.
     */
    private static final MessageDigest digest = PasswordHasher.createDigest();
    /**
     * SHA-1 gives 20 bytes, so a stored record is 10 salt bytes plus 20 digest bytes, 30 in all.
     */
    private static final int digestLength = digest.getDigestLength();

    private PasswordHasher() {
    }

    private static MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
            // If SHA-1 is missing, the failure shows up while the class initializes, wrapped as
            // MinetraException code 2.
            throw new MinetraException(2, e, new Object[]{"Error while creating digest"});
        }
    }

    /**
     * Returns the encoded form of a 10-byte random salt followed by the
     * digest of salt and password.
     */
    public static String encryptPassword(String password) {
        try {
            byte[] encryptedbytes;
            String encrypted;
            byte[] salt = new byte[10];
            synchronized (random) {
                random.nextBytes(salt);
            }
            // The password is hashed as its UTF-8 bytes, and checkSha1Password converts it the
            // same way so the digests match.
            byte[] passwordbytes = password.getBytes("UTF-8");
            byte[] decoded = new byte[10 + digestLength];
            System.arraycopy(salt, 0, decoded, 0, 10);
            MessageDigest messageDigest = digest;
            synchronized (messageDigest) {
                digest.reset();
                digest.update(salt);
                digest.update(passwordbytes);
                // The digest is written straight after the salt, at offset 10 in decoded.
                digest.digest(decoded, 10, digestLength);
            }
            encryptedbytes = Base64Codec.encode(decoded);
            encrypted = new String(encryptedbytes, "UTF-8");
            return encrypted;
        }
        catch (Exception e) {
            // Any exception raised above is rethrown as MinetraException code 2.
            throw new MinetraException(2, e, new Object[]{"Error while encrypting password"});
        }
    }

    public static boolean checkPassword(String password, String encrypted) {
        switch (encrypted.length()) {
            case 40: {
                return PasswordHasher.checkSha1Password(password, encrypted);
            }
            case 13: {
                return PasswordHasher.checkCryptPassword(password, encrypted);
            }
        }
        // Any other length returns false without hashing anything.
        return false;
    }

    private static boolean checkCryptPassword(String password, String encrypted) {
        // The first two characters of the stored value are the salt passed back to crypt, and the
        // match is an exact string comparison.
        String salt = encrypted.substring(0, 2);
        return encrypted.equals(CryptPasswordHasher.crypt(password, salt));
    }

    /**
     * Uses the first 10 decoded bytes as the salt and compares the recomputed digest byte by byte
     * with the rest; the first mismatch returns false. A decoded value shorter than 10 +
     * digestLength throws inside the try, and the catch turns that into MinetraException code 2.
     */
    private static boolean checkSha1Password(String password, String encrypted) {
        try {
            byte[] passwordbytes = password.getBytes("UTF-8");
            byte[] encryptedbytes = encrypted.getBytes("UTF-8");
            byte[] decoded = Base64Codec.decode(encryptedbytes);
            byte[] computed = new byte[digestLength];
            MessageDigest messageDigest = digest;
            synchronized (messageDigest) {
                digest.reset();
                digest.update(decoded, 0, 10);
                digest.update(passwordbytes);
                digest.digest(computed, 0, digestLength);
                for (int i = 0; i < digestLength; ++i) {
                    if (computed[i] == decoded[10 + i]) continue;
                    return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            throw new MinetraException(2, e, new Object[]{"Error while checking password"});
        }
    }
}
