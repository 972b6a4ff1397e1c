package com.renrivan.fontkeyboard;

import android.icu.lang.UCharacter;

public class UnicodeUtils {


    public static String bindSingleCodePoint(int codePoint) {
        char[] SingleCodePoints = UCharacter.toChars(codePoint);
        return new String(SingleCodePoints);
    }

    public static StringBuilder bindMultipleCodePoints(int[] codePoint) {

        String[] multipleCodePointsChars = new String[codePoint.length];
        StringBuilder ch = new StringBuilder();
        // one code point needs at most two UTF-16 chars
        char[] codePoints = new char[2];

        for (int i = 0; i < codePoint.length; i++) {
            // Throws IllegalArgumentException for a negative or above-U+10FFFF value; count is 1
            // or 2, so stale chars from the reused buffer are never read.
            int count = UCharacter.toChars(codePoint[i], codePoints, 0);
            multipleCodePointsChars[i] = new String(codePoints, 0, count);

            // trim() drops any char at or below U+0020, so control code points add nothing; a
            // plain space takes the else branch so it survives.
            if (codePoint[i] != 0x0020) {
                ch.append(multipleCodePointsChars[i].trim());
            } else {
                ch.append(multipleCodePointsChars[i]);
            }
        }
        return ch;
    }
}
