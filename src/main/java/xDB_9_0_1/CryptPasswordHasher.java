/*
 * Computes crypt(3)-style hashes with DES, holding one bit per int. crypt turns the password into
 * a 64-bit key, and keySchedule derives 16 round keys from it. The salt swaps pairs of expansion
 * entries, and encrypt then runs 25 times over a block that starts at zero. permute performs every
 * table lookup. The class cannot be instantiated and never writes to its static tables.
 */
package xDB_9_0_1;

/**
 * The traditional Unix crypt(3) password hash: DES with a salt-modified expansion, applied 25
 * times to a zero block under a key made of the first eight characters of the password. The
 * result is the two salt characters followed by eleven characters of the 64-character alphabet
 * "./0-9A-Za-z". Password hashes of this form are still accepted for checking.
 */
public final class CryptPasswordHasher {
    /**
     * A character's index here is its 6-bit value; saltValue and the output loop in crypt both
     * depend on this order.
     */
    private static final String ALPHABET = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final int[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };
    private static final int[] FP = {
        40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
        38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
        36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };
    private static final int[] E = {
        32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11,
        12, 13, 12, 13, 14, 15, 16, 17, 16, 17, 18, 19, 20, 21, 20, 21,
        22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };
    private static final int[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };
    private static final int[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };
    private static final int[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };
    private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };
    private static final int[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    private CryptPasswordHasher() {
    }

    /** The 6-bit value of a salt character. */
    private static int saltValue(char c) {
        int v = ALPHABET.indexOf(c);
        // A character outside the alphabet counts as 0, the same as '.', so it gives the same
        // expansion as '.'.
        return v < 0 ? 0 : v;
    }

    /** The bits of the bit array at the 1-based positions that the table lists, in its order. */
    private static int[] permute(int[] bits, int[] table) {
        int[] out = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            // Table entries are 1-based, hence the -1. The output has the table's length, so PC1
            // turns 64 bits into 56 and E turns 32 into 48.
            out[i] = bits[table[i] - 1];
        }
        return out;
    }

    /** The 48-bit round keys (as bit arrays) for the 64-bit key given as a bit array. */
    private static int[][] keySchedule(int[] key) {
        int[] cd = permute(key, PC1);
        int[][] keys = new int[16][];
        for (int round = 0; round < 16; round++) {
            // cd holds C at 0..27 and D at 28..55. Each shift rotates both halves left by one bit.
            // SHIFTS sums to 28, so after round 16 both halves are back where they started.
            for (int s = 0; s < SHIFTS[round]; s++) {
                int c0 = cd[0];
                int d0 = cd[28];
                System.arraycopy(cd, 1, cd, 0, 27);
                System.arraycopy(cd, 29, cd, 28, 27);
                cd[27] = c0;
                cd[55] = d0;
            }
            // permute returns a new array, so later rotations of cd cannot alter round keys
            // already stored.
            keys[round] = permute(cd, PC2);
        }
        return keys;
    }

    /** One DES encryption of the 64-bit block (a bit array) with the given expansion table. */
    private static int[] encrypt(int[] block, int[][] keys, int[] expansion) {
        int[] lr = permute(block, IP);
        int[] x = new int[48];
        for (int round = 0; round < 16; round++) {
            for (int i = 0; i < 48; i++) {
                // lr holds L at 0..31 and R at 32..63, so the expansion reads only from R, and the
                // salt changes which R bits land where.
                x[i] = lr[32 + expansion[i] - 1] ^ keys[round][i];
            }
            int[] sOut = new int[32];
            for (int b = 0; b < 8; b++) {
                int o = 6 * b;
                // The outer bits of each group select the row and the inner four select the
                // column. For example, bits 1,0,1,1,0,1 give row 3, column 6, index 54.
                int row = (x[o] << 1) | x[o + 5];
                int col = (x[o + 1] << 3) | (x[o + 2] << 2) | (x[o + 3] << 1) | x[o + 4];
                int v = S[b][row * 16 + col];
                for (int k = 0; k < 4; k++) {
                    sOut[4 * b + k] = (v >> (3 - k)) & 1;
                }
            }
            int[] f = permute(sOut, P);
            for (int i = 0; i < 32; i++) {
                // r must be saved before its slot is overwritten: R becomes L xor f(R), and L
                // becomes the old R.
                int r = lr[32 + i];
                lr[32 + i] = lr[i] ^ f[i];
                lr[i] = r;
            }
        }
        // the halves are swapped after the last round
        int[] preOutput = new int[64];
        System.arraycopy(lr, 32, preOutput, 0, 32);
        System.arraycopy(lr, 0, preOutput, 32, 32);
        return permute(preOutput, FP);
    }

    /**
     * Hash the password with the given two-character salt.
     *
     * @return the 13-character hash: the salt and eleven characters of the result
     */
    public static String crypt(String password, String salt) {
        int[] key = new int[64];
        for (int i = 0; i < 8 && i < password.length(); i++) {
            // Only the low 7 bits of at most eight characters are used, filling the first seven
            // bits of each key byte while the eighth stays 0. For example, 'A' (65) gives
            // 1,0,0,0,0,0,1 and then 0.
            int c = password.charAt(i) & 0x7f;
            for (int j = 0; j < 7; j++) {
                key[8 * i + j] = (c >> (6 - j)) & 1;
            }
        }
        int[][] keys = keySchedule(key);

        int[] expansion = E.clone();
        for (int i = 0; i < 2; i++) {
            int v = saltValue(i < salt.length() ? salt.charAt(i) : '.');
            for (int j = 0; j < 6; j++) {
                // Bit j of salt character i swaps entries 6i+j and 6i+j+24, so the 12 salt bits
                // can exchange entries 0..11 with entries 24..35. A missing character acts as '.',
                // value 0, and swaps nothing.
                if (((v >> j) & 1) != 0) {
                    int t = expansion[6 * i + j];
                    expansion[6 * i + j] = expansion[6 * i + j + 24];
                    expansion[6 * i + j + 24] = t;
                }
            }
        }

        int[] block = new int[64];
        for (int n = 0; n < 25; n++) {
            // Each pass encrypts the previous output under the same keys and expansion.
            block = encrypt(block, keys, expansion);
        }

        StringBuilder result = new StringBuilder(13);
        // A missing salt character is written as '.', the same value the expansion used for it,
        // and any characters after the first two are ignored.
        result.append(salt.length() > 0 ? salt.charAt(0) : '.');
        result.append(salt.length() > 1 ? salt.charAt(1) : '.');
        for (int i = 0; i < 11; i++) {
            int v = 0;
            for (int j = 0; j < 6; j++) {
                int bit = 6 * i + j;
                // Eleven groups of 6 need 66 bits, so the last group pads bits 60..63 with two
                // zeros. For example, 1,0,1,1 becomes 101100, which is 44, 'g'.
                v = (v << 1) | (bit < 64 ? block[bit] : 0);
            }
            result.append(ALPHABET.charAt(v));
        }
        return result.toString();
    }
}
