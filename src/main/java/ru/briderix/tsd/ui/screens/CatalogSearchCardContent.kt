/*
 * Shows the SKU held in selectedSku as a card: its name, its code and a quantity field whose text
 * is read from and written to selectedQty, so the owner of those states sees every edit.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.data.db.SkuEntity
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted

private class CatalogSearchCardContent(
    private val selectedSku: MutableState<SkuEntity?>,
    private val selectedQty: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(8.dp)) {
            // A null name falls back to a fixed placeholder, and a null code falls back to an
            // empty string.
            Text(selectedSku.value!!.name ?: "Без названия", color = textBright, fontWeight = FontWeight.Bold)
            Text("Артикул: ${selectedSku.value!!.code ?: ""}", color = textMuted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // Each edit stores the raw text unchecked; the label shows the SKU's unit, or a fixed
            // default when the unit is null.
            OutlinedTextField(selectedQty.value, { selectedQty.value = it }, label = { Text("Количество (${selectedSku.value!!.unit ?: "шт"})") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    }
}
