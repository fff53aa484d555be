package xDB_9_0_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stored form of a password and the check a login makes against it. */
public class PasswordHasherTest {

    @Test
    public void saltedDigestChecksOnlyTheRightPassword() {
        String stored = PasswordHasher.encryptPassword("secret");
        assertEquals(40, stored.length());
        assertTrue(PasswordHasher.checkPassword("secret", stored));
        assertFalse(PasswordHasher.checkPassword("Secret", stored));
        assertNotEquals(stored, PasswordHasher.encryptPassword("secret"));
    }

    @Test
    public void olderCryptFormIsStillAccepted() {
        assertTrue(PasswordHasher.checkPassword("secret", "abNANd1rDfiNc"));
        assertFalse(PasswordHasher.checkPassword("wrong", "abNANd1rDfiNc"));
        assertFalse(PasswordHasher.checkPassword("secret", "not a stored password"));
    }
}
