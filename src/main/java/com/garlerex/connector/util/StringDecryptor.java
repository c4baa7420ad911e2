/*
 * Turns stored parameters into strings through one of two private routines, each run under a lock
 * on a separate shared state holder. One routine takes a slice of a static char table and reshapes
 * it by a running difference, rotation, reversal and subtraction. The other runs a four-slot
 * keystream over the input chars and XORs each one with the static mask, seed and salt. Each
 * public getter interns the result and advances two static counters, and their parity picks which
 * arguments or branch are used. The static block must run initKeys before any getter reads the
 * tables.
 */
package com.garlerex.connector.util;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cipher.KeystreamState;
import cipher.ShiftCipherState;

public final class StringDecryptor {
    /**
     * Shared instance; the private constructor keeps any other instance from being made.
     */
    public static final StringDecryptor INSTANCE = new StringDecryptor();
    // Counters driving the opaque parity checks in the getters
    private static int rotationStateA = 1;
    /**
     * Left at 0 by the declaration, then set by the static block to (1 + 49) % 128 = 50.
     */
    private static int rotationStateB;

    private StringDecryptor() {
    }

    /**
     * params holds, in order, a start into cipherTable, a slice length, a value subtracted from
     * every char, and a left-rotation count; the steps run in that fixed sequence, so reordering
     * them changes the output.
     */
    private static String unscramble(boolean reverseBits, int[] params, String scrambledInput) {
        byte[] bytes = null;
        try {
            if (scrambledInput != null) {
                // A byte equal to 1 adds one in the difference pass below, and the byte array must
                // cover the slice length because it is read by position.
                bytes = scrambledInput.getBytes("");
            }

            String result;
            // ShiftCipherState.index is a shared static loop counter, so concurrent calls without
            // this lock would overwrite each other's position.
            synchronized (ShiftCipherState.lock) {
                int offset = params[0];
                int length = params[1];
                int reverseLength = params[2];
                int shiftAmount = params[3];

                char[] cipherTablePart = new char[length];
                // Works on a copy so the static table stays the same for later calls.
                System.arraycopy(cipherTable, offset, cipherTablePart, 0, length);

                if (bytes != null) {
                    char[] states = new char[length];
                    ShiftCipherState.index = 0;
                    char previousState = 0;

                    while (ShiftCipherState.index < length) {
                        if (bytes[ShiftCipherState.index] == 1) {
                            // Each char is twice the table char minus the previous result, with
                            // char arithmetic wrapping modulo 65536; for table chars 5 and 7 with
                            // bytes 0 and 1 this gives 10, then 1 + 14 - 10 = 5.
                            states[ShiftCipherState.index] = (char) (1 + ((cipherTablePart[ShiftCipherState.index] << 1) - previousState));
                        } else {
                            states[ShiftCipherState.index] = (char) ((cipherTablePart[ShiftCipherState.index] << 1) - previousState);
                        }
                        previousState = states[ShiftCipherState.index];
                        ShiftCipherState.index++;
                    }

                    cipherTablePart = states;
                }

                // Rotates left by shiftAmount, which must not exceed length; for length 5 and
                // shift 2, abcde becomes cdeab.
                if (shiftAmount > 0) {
                    char[] temp = new char[length];
                    System.arraycopy(cipherTablePart, 0, temp, 0, length);
                    System.arraycopy(temp, 0, cipherTablePart, length - shiftAmount, shiftAmount);
                    System.arraycopy(temp, shiftAmount, cipherTablePart, 0, length - shiftAmount);
                }

                // Reversal happens after the rotation, so it mirrors the already rotated chars.
                if (reverseBits) {
                    char[] reversed = new char[length];
                    ShiftCipherState.index = 0;
                    while (ShiftCipherState.index < length) {
                        reversed[ShiftCipherState.index] = cipherTablePart[length - ShiftCipherState.index - 1];
                        ShiftCipherState.index++;
                    }
                    cipherTablePart = reversed;
                }

                if (reverseLength > 0) {
                    ShiftCipherState.index = 0;
                    while (ShiftCipherState.index < length) {
                        // Subtracts params[2] from each char only when it is positive; results
                        // below zero wrap to high char values.
                        cipherTablePart[ShiftCipherState.index] = (char) (cipherTablePart[ShiftCipherState.index] - params[2]);
                        ShiftCipherState.index++;
                    }
                }

                result = new String(cipherTablePart);
            }

            return result;
        } catch (Throwable t) {
            // Passes on checked exceptions such as the one getBytes declares without wrapping
            // them; writing throw keeps the method's return path valid for the compiler.
            throw sneakyThrow(t);
        }
    }

    public final String getDecodedString1() {
        // Starting from rotationStateA = 1, this stores 110, and the even check below takes the
        // returning branch.
        rotationStateB = (rotationStateA + 109) % 128;

        // Interning returns the pooled instance, so repeated calls hand back the same reference.
        String decodedString = unscramble(true, new int[0], "").intern();
        int check = rotationStateA + 109;
        rotationStateB = check % 128;

        if (check % 2 == 0) {
            return decodedString;
        } else {
            try {
                throw null;
            } catch (Throwable t) {
                throw t;
            }
        }
    }

    public final String getDecodedString2() {
        rotationStateA = (rotationStateB + 15) % 128;

        String decodedString = decrypt(TextUtils.lastIndexOf("", '0') + 1, "", (char) Color.argb(0, 0, 0, 0), "", "").intern();
        int check = rotationStateB + 113;
        rotationStateA = check % 128;

        if (check % 2 != 0) {
            return decodedString;
        } else {
            try {
                throw null;
            } catch (Throwable t) {
                throw t;
            }
        }
    }

    public final String getDecodedString3() {
        rotationStateB = (rotationStateA + 49) % 128;

        String decodedString = decrypt(ViewConfiguration.getEdgeSlop() >> 16, "", (char) (-1 - MotionEvent.axisFromString("")), "", "").intern();
        int check = rotationStateB + 65;
        rotationStateA = check % 128;

        if (check % 2 == 0) {
            try {
                int quotient = 32 / 0;
                return decodedString;
            } catch (Throwable t) {
                throw t;
            }
        } else {
            return decodedString;
        }
    }

    public final String getDecodedString4() {
        int check = rotationStateA + 77;
        rotationStateB = check % 128;

        // Both branches use the same params and differ only in the reversal flag, chosen by the
        // parity of the sum.
        return (check % 2 != 0 ? unscramble(false, new int[0], "") : unscramble(true, new int[0], "")).intern();
    }

    public final String getDecodedString5() {
        rotationStateA = (rotationStateB + 85) % 128;

        String decodedString = unscramble(false, new int[0], "").intern();
        int check = rotationStateA + 77;
        rotationStateB = check % 128;

        if (check % 2 == 0) {
            return decodedString;
        } else {
            try {
                int quotient = 51 / 0;
                return decodedString;
            } catch (Throwable t) {
                throw t;
            }
        }
    }

    public final String getDecodedString6() {
        int check = rotationStateA + 49;
        rotationStateB = check % 128;

        return (check % 2 == 0 ? unscramble(true, new int[0], "") : unscramble(true, new int[0], "")).intern();
    }

    public final String getDecodedString7() {
        int check = rotationStateA + 117;
        rotationStateB = check % 128;

        int offset;
        int keyMask;
        if (check % 2 != 0) {
            offset = ViewConfiguration.getKeyRepeatTimeout() >> 28;
            keyMask = ViewConfiguration.getJumpTapTimeout() * 47;
        } else {
            offset = ViewConfiguration.getKeyRepeatTimeout() >> 16;
            keyMask = ViewConfiguration.getJumpTapTimeout() >> 16;
        }
        // offset is added to the third key slot and keyMask is XORed into the first before the
        // keystream starts.
        String decodedString = decrypt(offset, "", (char) keyMask, "", "").intern();
        rotationStateA = (rotationStateB + 5) % 128;

        return decodedString;
    }

    public final String getDecodedString8() {
        int check = rotationStateA + 17;
        rotationStateB = check % 128;

        int offset;
        int keyMask;
        if (check % 2 != 0) {
            offset = ViewConfiguration.getWindowTouchSlop() >>> 11;
            keyMask = TextUtils.indexOf("", "", 1);
        } else {
            offset = ViewConfiguration.getWindowTouchSlop() >> 8;
            keyMask = TextUtils.indexOf("", "", 0);
        }
        String decodedString = decrypt(offset, "", (char) keyMask, "", "").intern();
        rotationStateB = (rotationStateA + 97) % 128;

        return decodedString;
    }

    public final String getDecodedString9() {
        int check = rotationStateA + 99;
        rotationStateB = check % 128;

        int offset;
        int keyMask;
        if (check % 2 != 0) {
            float fraction = TypedValue.complexToFraction(1, 1.0F, 1.0F);
            // Reduces the fraction to its sign, 1, 0 or -1; with base and pbase both 0 the product
            // is 0, giving offset 0.
            offset = fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1;
            keyMask = ViewConfiguration.getMaximumFlingVelocity() % 6;
        } else {
            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            offset = fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1;
            keyMask = ViewConfiguration.getMaximumFlingVelocity() >> 16;
        }
        String decodedString = decrypt(offset, "", (char) keyMask, "", "").intern();
        rotationStateA = (rotationStateB + 27) % 128;

        return decodedString;
    }

    public final String getDecodedString10() {
        int check = rotationStateA + 85;
        rotationStateB = check % 128;

        return (check % 2 != 0 ? unscramble(true, new int[0], "") : unscramble(true, new int[0], "")).intern();
    }

    public final String getDecodedString11() {
        int check = rotationStateB + 19;
        rotationStateA = check % 128;

        return (check % 2 != 0 ? unscramble(true, new int[0], "") : unscramble(true, new int[0], "")).intern();
    }

    /**
     * Needs both key strings to have at least four chars, because slots 0 to 3 are read and
     * written, and the input string must be non-null.
     */
    private static String decrypt(int offset, String type, char keyMask, String scrambledStr, String scrambledType) {
        char[] typeArray = scrambledType != null ? scrambledType.toCharArray() : null;
        char[] str = scrambledStr != null ? scrambledStr.toCharArray() : null;
        char[] cipherTable = type != null ? type.toCharArray() : null;

        synchronized (KeystreamState.lock) {
            // Cloning lets each call start from the same key values, whatever earlier calls did.
            char[] cipherTable2 = typeArray.clone();
            char[] cipherTable3 = cipherTable.clone();

            cipherTable2[0] = (char) (cipherTable2[0] ^ keyMask);
            cipherTable3[2] = (char) (cipherTable3[2] + offset);

            int len = str.length;
            char[] out = new char[len];
            KeystreamState.index = 0;

            while (KeystreamState.index < len) {
                // At index 0 the mix slot is 2 and the target is 3; at index 1 they are 3 and 0,
                // cycling every four chars.
                int mixIndex = (KeystreamState.index + 2) % 4;
                int targetIndex = (KeystreamState.index + 3) % 4;

                // The largest product, 65535 * 32718 + 65535 = 2144239665, stays under the int
                // limit, so no overflow occurs before the modulus.
                KeystreamState.state = (char) ((cipherTable2[KeystreamState.index % 4] * 32718 + cipherTable3[mixIndex]) % 65535);
                // The carry must be computed before the next line overwrites the target slot,
                // because it reads that slot's old value.
                cipherTable3[targetIndex] = (char) ((cipherTable2[targetIndex] * 32718 + cipherTable3[mixIndex]) / 65535);
                cipherTable2[targetIndex] = KeystreamState.state;

                // mask is a long, so the XOR is done in long arithmetic and the cast keeps only
                // the low 16 bits of mask and seed.
                out[KeystreamState.index] = (char) (str[KeystreamState.index] ^ cipherTable2[targetIndex] ^ mask ^ seed ^ salt);
                KeystreamState.index++;
            }

            return new String(out);
        }
    }

    private static long mask;
    private static char salt;
    private static int seed;
    private static char[] cipherTable;

    static {
        // The fields declared above have no initializers, so values set here are not reset by
        // declaration order.
        initKeys();
        rotationStateB = (rotationStateA + 49) % 128;
    }

    /**
     * Package-private, so it can be called again from the same package to restore these values.
     */
    static void initKeys() {
        mask = 0L;
        salt = (char) 0;
        seed = 1504197762;
        cipherTable = new char[0];
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
