/*
 * Scanner icon tinted in the normal text colour, with a description because it has no text label
 * beside it.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.textNormal

internal val ReadyScreenScannerIcon: @Composable () -> Unit = {
    Icon(Icons.Default.QrCodeScanner, "Сканер", tint = textNormal)
}
