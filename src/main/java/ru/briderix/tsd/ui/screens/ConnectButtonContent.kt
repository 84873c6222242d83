/*
 * Renders the inside of the connect button: a 24 dp progress spinner while the shared isLoading
 * flag is true, otherwise the bold connect label, both drawn in textBright.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.ui.theme.textBright

internal class ConnectButtonContent(
    private val isLoading: MutableState<Boolean>
) {
    /**
     * As a RowScope extension, Content can only be called inside a Row-scoped lambda such as a
     * Button's content. Reading isLoading.value here makes Compose redraw it whenever the flag
     * changes.
     */
    @Composable
    fun RowScope.Content() {
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = textBright
            )
        } else {
            Text("Подключиться", color = textBright, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
