package com.renrivan.fontkeyboard

/**
 * A keyboard theme: themeID is what gets stored, image is its thumbnail drawable.
 */
data class ThemeInfo(val themeID: Int, val image: Int)
