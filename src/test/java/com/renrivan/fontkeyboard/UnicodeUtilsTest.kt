/*
 * Checks that UnicodeUtils turns code points above 0xFFFF into surrogate pairs, keeps a space but
 * drops a newline, and throws IllegalArgumentException for a value past 0x10FFFF, the Unicode
 * maximum.
 */
package com.renrivan.fontkeyboard

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnicodeUtilsTest {

    @Test
    fun codePointsBecomeTextKeepingSpaceAndDroppingControls() {
        assertEquals("\uD835\uDC00", UnicodeUtils.bindSingleCodePoint(0x1D400))
        assertEquals("A \uD835\uDC01", UnicodeUtils.bindMultipleCodePoints(intArrayOf(0x41, 0x20, 0x0A, 0x1D401)).toString())
    }

    @Test(expected = IllegalArgumentException::class)
    fun invalidCodePointThrows() {
        UnicodeUtils.bindMultipleCodePoints(intArrayOf(0x41, 0x110000))
    }
}
