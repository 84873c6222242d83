/*
 * Shows the body of the counting form for one position: an optional button that opens the
 * position's photo, a label with the position's unit, and a single-line field for the exact
 * quantity. It keeps no state of its own. The caller owns both MutableState holders. A tap on the
 * button writes the title and image URL into viewingPhoto, and each edit writes the raw text into
 * editVal for the caller to read.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.briderix.tsd.data.repository.PositionItem
import ru.briderix.tsd.ui.theme.BlueAccent
import ru.briderix.tsd.ui.theme.BorderDark
import ru.briderix.tsd.ui.theme.TextBright
import ru.briderix.tsd.ui.theme.TextNormal

@Composable
internal fun CountPositionContent(
    pos: PositionItem,
    viewingPhoto: MutableState<Pair<String, String>?>,
    editVal: MutableState<String>
) {
    // Spacing of 10 dp separates the photo button, the label and the field.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Картинка (если есть)
        if (!pos.imageUrl.isNullOrEmpty()) {
            // This is shown only when imageUrl is neither null nor empty. Its click's only effect
            // is to set viewingPhoto to the pair (title, URL).
            OutlinedButton(
                onClick = { viewingPhoto.value = Pair(pos.title, pos.imageUrl) },
                modifier = Modifier.fillMaxWidth().height(42.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = BlueAccent)
            ) {
                // A null content description marks the icon as decorative, since the text beside
                // it already labels the button.
                Icon(Icons.Filled.Image, null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Посмотреть фото", fontSize = 13.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            }
        }

        // Количество
        Text("Укажите точное количество (${pos.unit}):", color = TextNormal)
        // The text is not filtered or parsed here. Empty or non-numeric input goes into editVal as
        // typed, so whoever reads it must validate it.
        OutlinedTextField(
            value = editVal.value,
            onValueChange = { editVal.value = it },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextBright, unfocusedTextColor = TextNormal,
                focusedBorderColor = BlueAccent, unfocusedBorderColor = BorderDark
            )
        )
    }
}
