/*
 * Turns Unicode code points into strings, either one at a time or joined in order into one
 * StringBuilder.
 */
package com.renrivan.fontkeyboard;

import android.icu.lang.UCharacter;

public class UnicodeUtils {


    public static String bindSingleCodePoint(int codePoint) {
        char[] chars = UCharacter.toChars(codePoint);
        return new String(chars);
    }

    public static StringBuilder bindMultipleCodePoints(int[] codePoints) {

        String[] multipleCodePointsChars = new String[codePoints.length];
        StringBuilder text = new StringBuilder();
        // one code point needs at most two UTF-16 chars
        char[] chars = new char[2];

        for (int i = 0; i < codePoints.length; i++) {
            // count is 1 or 2, the number of UTF-16 chars written into the reused buffer for this
            // code point.
            int count = UCharacter.toChars(codePoints[i], chars, 0);
            multipleCodePointsChars[i] = new String(chars, 0, count);

            // trim would erase a lone space, so U+0020 is appended untrimmed; other code points at
            // or below U+0020 trim to empty and vanish.
            if (codePoints[i] != 0x0020) {
                text.append(multipleCodePointsChars[i].trim());
            } else {
                text.append(multipleCodePointsChars[i]);
            }
        }
        return text;
    }
}
