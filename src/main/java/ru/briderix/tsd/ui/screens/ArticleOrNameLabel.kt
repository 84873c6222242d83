/*
 * Shows the fixed caption Артикул или наименование with no styling set, so it takes the
 * surrounding text style.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ArticleOrNameLabel() {
    Text(text = "Артикул или наименование")
}
