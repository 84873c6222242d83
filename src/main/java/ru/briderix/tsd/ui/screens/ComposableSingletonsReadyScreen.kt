package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the ready screen, each registered under its fixed group key.
object ComposableSingletonsReadyScreen {
    /**
     * Each key must stay fixed and distinct from the others, because the runtime identifies this
     * lambda's group by it across recompositions.
     */
    @JvmField
    val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-49125884, false, ReadyScreenLambda1) as Function2<Composer, Int, Unit>
    /**
     * The field number does not match the wrapped lambda's suffix: lambda_2 wraps
     * ReadyScreenLambda4.
     */
    @JvmField
    val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1883342957, false, ReadyScreenLambda4) as Function2<Composer, Int, Unit>
    @JvmField
    val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1210482996, false, ReadyScreenLambda5) as Function2<Composer, Int, Unit>
    /**
     * From lambda_4 through lambda_10, the content runs with a RowScope receiver, so these fit
     * only row-scoped slots.
     */
    @JvmField
    val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1818950853, false, ReadyScreenLambda6) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1709876253, false, ReadyScreenLambda7) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(695718491, false, ReadyScreenLambda8) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1333109311, false, ReadyScreenLambda9) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(347005020, false, ReadyScreenLambda10) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-572829599, false, ReadyScreenLambda11) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_10 and lambda_11 wrap ReadyScreenLambda2 and ReadyScreenLambda3, so match fields by
     * the wrapped name, not the index.
     */
    @JvmField
    val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(751502512, false, ReadyScreenLambda2) as Function3<RowScope, Composer, Int, Unit>
    @JvmField
    val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-358574731, false, ReadyScreenLambda3) as Function2<Composer, Int, Unit>
}
