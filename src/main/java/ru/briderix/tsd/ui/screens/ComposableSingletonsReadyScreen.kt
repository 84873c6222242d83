/*
 * Builds each ready-screen lambda once, on first access of the object, by wrapping a ReadyScreen
 * block with composableLambdaInstance and a constant key. Each is exposed as a static field
 * through @JvmField, so callers reuse one instance across recompositions. Fields take two shapes:
 * Function2 with a Composer and a change-flag Int, or Function3 with a leading RowScope.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the ready screen, each registered under its fixed group key.
object ComposableSingletonsReadyScreen {
    /**
     * Passing false leaves the instance untracked. The cast succeeds because the returned
     * ComposableLambda implements the FunctionN interfaces, and it only picks the two-argument
     * form.
     */
    @JvmField
    val refreshIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-49125884, false, ReadyScreenRefreshIcon) as Function2<Composer, Int, Unit>
    @JvmField
    val scannerIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(1883342957, false, ReadyScreenScannerIcon) as Function2<Composer, Int, Unit>
    /**
     * Keys like -1210482996 give each lambda its group identity. They are all distinct, and
     * changing one stops earlier state in that group from matching.
     */
    @JvmField
    val changeCounterIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1210482996, false, ReadyScreenChangeCounterIcon) as Function2<Composer, Int, Unit>
    /**
     * From toAccountButtonContent through okButtonLabel, the content runs with a RowScope receiver,
     * so these fit only row-scoped slots.
     */
    @JvmField
    val toAccountButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1818950853, false, ReadyScreenToAccountButtonContent) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val myPlacesButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1709876253, false, ReadyScreenMyPlacesButtonContent) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val noteButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(695718491, false, ReadyScreenNoteButtonContent) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val changeCounterButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1333109311, false, ReadyScreenChangeCounterButtonContent) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val cancelButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(347005020, false, ReadyScreenCancelButtonLabel) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val resetButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-572829599, false, ReadyScreenResetButtonLabel) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val okButtonLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(751502512, false, ReadyScreenOkButtonLabel) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Back to the Function2 shape: no RowScope is needed, so it fits an ordinary composable slot.
     */
    @JvmField
    val handOverText: Function2<Composer, Int, Unit> = composableLambdaInstance(-358574731, false, ReadyScreenHandOverText) as Function2<Composer, Int, Unit>
}
