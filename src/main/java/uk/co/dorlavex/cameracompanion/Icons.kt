/*
 * Draws a small set of line icons on a Compose Canvas, choosing the shape from the name string,
 * which also becomes the accessibility content description. Each coordinate is written on a
 * 24-unit grid and multiplied by u, so the icons scale with the canvas. Outlines and the local
 * line helper share a 1.7-unit width, so paths and single lines look the same. Any name that no
 * branch matches falls through to a default shape.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun AppIcon(name: String, modifier: Modifier = Modifier, tint: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Canvas(modifier.size(24.dp).semantics { contentDescription = name }) {
        // Icons are drawn on a 24-unit grid scaled to the canvas width.
        val u = size.width / 24f
        // Butt caps and mitre joins keep corners sharp, and the ends stop exactly at the given
        // points.
        val stroke = Stroke(width = 1.7f * u, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(tint, Offset(x1 * u, y1 * u), Offset(x2 * u, y2 * u), strokeWidth = 1.7f * u)
        when (name) {
            "Map" -> {
                // The closed outline has eight vertices; the two inner lines at x = 9 and x = 15
                // join its top and bottom vertices.
                val p = Path().apply {
                    moveTo(3f * u, 5f * u); lineTo(9f * u, 3f * u); lineTo(15f * u, 6f * u)
                    lineTo(21f * u, 4f * u); lineTo(21f * u, 19f * u); lineTo(15f * u, 21f * u)
                    lineTo(9f * u, 18f * u); lineTo(3f * u, 20f * u); close()
                }
                drawPath(p, tint, style = stroke)
                line(9f, 3f, 9f, 18f); line(15f, 6f, 15f, 21f)
            }
            "Drive" -> {
                // The path is left open, so only three sides are stroked and the bottom stays
                // empty.
                val p = Path().apply {
                    moveTo(5f * u, 20f * u); lineTo(9f * u, 4f * u); lineTo(15f * u, 4f * u); lineTo(19f * u, 20f * u)
                }
                drawPath(p, tint, style = stroke)
                // Two dashes on x = 12 leave a gap between y = 10 and y = 14.
                line(12f, 6f, 12f, 10f); line(12f, 14f, 12f, 18f)
            }
            "Saved" -> {
                // The rectangle spans x 5 to 19 and y 3 to 21, and three text lines sit inside it.
                drawRoundRect(tint, Offset(5f * u, 3f * u), Size(14f * u, 18f * u), CornerRadius(2f * u), style = stroke)
                line(9f, 8f, 15f, 8f); line(9f, 12f, 15f, 12f); line(9f, 16f, 13f, 16f)
            }
            "Settings" -> {
                line(3f, 6f, 21f, 6f); line(3f, 12f, 21f, 12f); line(3f, 18f, 21f, 18f)
                // These circles have no style, so they are filled; each one sits on one of the
                // three lines at y = 6, 12 and 18.
                drawCircle(tint, 2.5f * u, Offset(8f * u, 6f * u)); drawCircle(tint, 2.5f * u, Offset(16f * u, 12f * u))
                drawCircle(tint, 2.5f * u, Offset(10f * u, 18f * u))
            }
            "Reports" -> {
                drawCircle(tint, 3f * u, Offset(12f * u, 7f * u), style = stroke)
                drawCircle(tint, 5f * u, Offset(6f * u, 17f * u), style = stroke)
                drawCircle(tint, 5f * u, Offset(18f * u, 17f * u), style = stroke)
                // The two short lines run from the small top circle toward each lower circle.
                line(9f, 9f, 7f, 13f); line(15f, 9f, 17f, 13f)
            }
            else -> {
                drawRoundRect(tint, Offset(3f * u, 5f * u), Size(18f * u, 14f * u), CornerRadius(2f * u), style = stroke)
                drawCircle(tint, 4f * u, Offset(12f * u, 12f * u), style = stroke)
                line(18f, 8f, 19f, 8f)
            }
        }
    }
}
