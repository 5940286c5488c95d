/*
 * Builds all app text styling from one variable font: three weights of the same resource form a
 * family, ag() builds styles on it, and AgTheme gives MaterialTheme a dark Ag colour scheme plus
 * three overridden text slots. avatarColours maps names to fixed colour pairs.
 */
package com.telnotec.agnative.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telnotec.agnative.R

val Atkinson: FontFamily = FontFamily(weight(500), weight(700), weight(800))

/**
 * Sets the variation axis as well as FontWeight, so the variable font draws at the weight it is
 * registered for.
 */
private fun weight(w: Int): Font =
        Font(
                R.font.atkinson_next,
                FontWeight(w),
                variationSettings = FontVariation.Settings(FontVariation.weight(w)))

fun ag(size: Int, weight: Int = 500, color: Color = Ag.text): TextStyle =
        TextStyle(
                color = color,
                fontSize = size.sp,
                fontWeight = FontWeight(weight),
                fontFamily = Atkinson)

/** The colours of the app's text fields (sign-in, the block reason, Add a person), so all look the same. */
@Composable
fun agFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Ag.text, unfocusedTextColor = Ag.text,
        focusedContainerColor = Ag.input, unfocusedContainerColor = Ag.input,
        cursorColor = Ag.sky,
        focusedBorderColor = Ag.sky, unfocusedBorderColor = Ag.border,
)

@Composable
fun AgTheme(content: @Composable () -> Unit) {
    // Only bodyLarge, bodyMedium and labelLarge switch to Atkinson; every other slot keeps the
    // typography copied from the enclosing MaterialTheme.
    MaterialTheme(
            colorScheme =
                    darkColorScheme(
                            primary = Ag.sky,
                            background = Ag.bg,
                            onBackground = Ag.text,
                            surface = Ag.surface,
                            onSurface = Ag.text),
            typography =
                    MaterialTheme.typography.copy(
                            bodyLarge = ag(19),
                            bodyMedium = ag(17),
                            labelLarge = ag(19, 700)),
            content = content)
}

/** Background/foreground pair for an avatar, picked from the name. */
fun avatarColours(name: String): Pair<Color, Color> {
    val palette =
            listOf(
                    Ag.mint to Ag.onBright,
                    Ag.purple to Color.White,
                    Ag.sky to Ag.onBright,
                    Ag.amber to Ag.onBright,
                    Ag.blue to Color.White)
    // Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still gives an index
    // from 0 to 4. Lowercasing makes the pick ignore case. For example, "A" becomes "a", whose
    // hash is 97, and 97 % 5 = 2 picks Ag.sky with Ag.onBright.
    return palette[(name.lowercase().hashCode() and Int.MAX_VALUE) % palette.size]
}

/**
 * The dark palette every screen draws with. Text colours are light for dark backgrounds (text on
 * bg is about 16:1, dim about 8:1); onBright is the dark text for bright fills (sky, mint, amber).
 * purple and blue are deep enough to carry white letters (avatars).
 */
object Ag {
    val text = Color(0xFFF1F4F8)
    val dim = Color(0xFFAAB6C3)
    val sky = Color(0xFF6CC5FF)
    val mint = Color(0xFF5EDDA8)
    val amber = Color(0xFFFFC661)
    val red = Color(0xFFFF7A7A)
    val purple = Color(0xFF7C55C9)
    val blue = Color(0xFF2F6BD0)
    val accent = Color(0xFF9FD6FF)
    val okBg = Color(0xFF12362A)
    val surface = Color(0xFF1F2833)
    val nav = Color(0xFF161D26)
    val bg = Color(0xFF0F141A)
    val input = Color(0xFF1A222C)
    val border = Color(0xFF3C4957)
    val mine = Color(0xFF1D3D5E)
    val slate = Color(0xFF3A4452)
    val onBright = Color(0xFF0A1018)
}
