/*
 * Builds a fixed set of outline icons from SVG path strings. Each property passes one or more path
 * strings to icon, which turns each string into its own stroked path with round caps and joins on
 * a 24 by 24 viewport. circle produces path text that can sit in the same array as literal paths.
 * All icons are built together the first time the object is accessed, because Kotlin initialises
 * an object's properties when the object is first used.
 */
package com.telnotec.agnative.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Outline icon set built from SVG path data on a 24×24 viewport. */
object Icons {
    val chat: ImageVector = icon("chat", arrayOf("M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z"))
    /**
     * Each array entry becomes a separate path, so the head circle and the shoulder arcs are
     * stroked independently and never join into one outline.
     */
    val people: ImageVector = icon(
        "people",
        arrayOf(
            circle(9f, 8f, 3.5f),
            "M2.5 20v-.5a5.5 5.5 0 0 1 5.5-5.5h2a5.5 5.5 0 0 1 5.5 5.5v.5",
            "M16 4.5a3.5 3.5 0 0 1 0 7",
            "M18 14a5 5 0 0 1 3.5 5v1",
        ),
    )
    val phone: ImageVector = icon(
        "phone",
        arrayOf("M22 16.9v3a2 2 0 0 1-2.2 2 19.8 19.8 0 0 1-8.6-3.1 19.5 19.5 0 0 1-6-6A19.8 19.8 0 0 1 2.1 4.2 2 2 0 0 1 4.1 2h3a2 2 0 0 1 2 1.7c.1.9.4 1.8.7 2.7a2 2 0 0 1-.5 2.1L8 9.8a16 16 0 0 0 6 6l1.3-1.3a2 2 0 0 1 2.1-.4c.9.3 1.8.6 2.7.7a2 2 0 0 1 1.7 2z"),
    )
    val me: ImageVector = icon("me", arrayOf(circle(12f, 8f, 4f), "M4 21v-1a6 6 0 0 1 6-6h4a6 6 0 0 1 6 6v1"))
    val back: ImageVector = icon("back", arrayOf("M15 18l-6-6 6-6"))
    /**
     * A stroke of 2.4 replaces the default 2.2, so these icons draw heavier lines on the same 24
     * unit grid.
     */
    val video: ImageVector = icon("video", arrayOf("M4 6h10a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z", "M16 10l6-3.5v11L16 14"), stroke = 2.4f)
    val hangup: ImageVector = icon("hangup", arrayOf("M3 15.5c5.5-5 12.5-5 18 0l-2.4 2.4a1.5 1.5 0 0 1-2 .1l-1.7-1.3a1.5 1.5 0 0 1-.6-1.2v-1.6a12 12 0 0 0-4.6 0v1.6a1.5 1.5 0 0 1-.6 1.2L7.4 18a1.5 1.5 0 0 1-2-.1z"), stroke = 2.4f)
    val mic: ImageVector = icon("mic", arrayOf("M12 2a3 3 0 0 1 3 3v6a3 3 0 0 1-6 0V5a3 3 0 0 1 3-3z", "M5 11a7 7 0 0 0 14 0", "M12 18v4"))
    val speaker: ImageVector = icon("speaker", arrayOf("M11 5L6 9H2v6h4l5 4z", "M15.5 8.5a5 5 0 0 1 0 7", "M19 5a10 10 0 0 1 0 14"))
    val flip: ImageVector = icon("flip", arrayOf("M3 7h11a4 4 0 0 1 4 4v1", "M15 9l3 3 3-3", "M21 17H10a4 4 0 0 1-4-4v-1", "M9 15l-3-3-3 3"))
    val attach: ImageVector = icon("attach", arrayOf("M21.4 11.1l-8.9 8.9a5.5 5.5 0 0 1-7.8-7.8l8.9-8.9a3.7 3.7 0 0 1 5.2 5.2l-8.9 8.9a1.8 1.8 0 0 1-2.6-2.6l8.2-8.2"))
    val block: ImageVector = icon("block", arrayOf("M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18", "M5.6 5.6l12.8 12.8"), stroke = 2.4f)
    val folder: ImageVector = icon("folder", arrayOf("M3 6.5A2.5 2.5 0 0 1 5.5 4h4l2 2.5h7A2.5 2.5 0 0 1 21 9v8.5a2.5 2.5 0 0 1-2.5 2.5h-13A2.5 2.5 0 0 1 3 17.5z"))
    val doc: ImageVector = icon("doc", arrayOf("M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8z", "M14 3v5h5", "M9 13h6", "M9 17h6"))
    val send: ImageVector = icon("send", arrayOf("M22 2L11 13", "M22 2l-7 20-4-9-9-4z"), stroke = 2.4f)

    /**
     * Both the 24dp default size and the 24 unit viewport are fixed, so path coordinates map one
     * to one onto dp at the default size. Only the stroke is set on each path, in solid black, and
     * no fill is given.
     */
    private fun icon(name: String, paths: Array<String>, stroke: Float = 2.2f): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            paths.forEach { d ->
                addPath(
                    pathData = addPathNodes(d),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = stroke,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    /**
     * The circle is drawn as two half-circle arcs because an SVG arc whose start and end points
     * are the same draws nothing. For example, circle(9f, 8f, 3.5f) gives "M5.5,8.0a3.5,3.5 0 1,0
     * 7.0,0a3.5,3.5 0 1,0 -7.0,0".
     */
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r},${cy}a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0"
}
