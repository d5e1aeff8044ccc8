/*
 * Wraps the given composable content in MaterialTheme with its default colors, typography and
 * shapes.
 */
package ir.dorderex.paralympics.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ParalympicsTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
