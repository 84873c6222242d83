/*
 * Wraps a fixed label string in a composable lambda that renders it as plain Text.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ScannerLabelContent(
    private val label: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(label)
    }
}
