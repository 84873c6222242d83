/*
 * Keeps the scanner settings screen's back icon and fixed texts as top-level composable lambdas,
 * ready to pass into icon, label and button slots; only the bold save label needs a RowScope
 * receiver.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.briderix.tsd.ui.theme.TextBright

@JvmField
internal val ScannerScreenBackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, "Назад", tint = TextBright)
}

/**
 * The label states a 5–300 ms range but does not itself check input.
 */
@JvmField
internal val ScannerScreenGapLabel: @Composable () -> Unit = {
    Text("Порог задержки символов (мс, 5–300)")
}

@JvmField
internal val ScannerScreenPrefixLabel: @Composable () -> Unit = {
    Text("Префикс (оставьте пустым, если нет)")
}

@JvmField
internal val ScannerScreenSaveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить настройки", color = TextBright, fontWeight = FontWeight.Bold)
}
