/*
 * A callback that, when invoked, stores its fixed sku into the shared selectedSku state.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import ru.briderix.tsd.data.db.SkuEntity

private class SelectSkuAction(
    private val sku: SkuEntity,
    private val selectedSku: MutableState<SkuEntity?>
) : () -> Unit {
    override fun invoke() {
        selectedSku.value = sku
    }
}
