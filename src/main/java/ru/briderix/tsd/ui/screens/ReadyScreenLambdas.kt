package ru.briderix.tsd.ui.screens

// The ready screen's shared pieces under the names that ComposableSingletonsReadyScreen wraps.
internal val ReadyScreenLambda1 = ReadyScreenRefreshIcon
internal val ReadyScreenLambda2 = ReadyScreenOkButtonLabel
internal val ReadyScreenLambda3 = ReadyScreenHandOverText
internal val ReadyScreenLambda4 = ReadyScreenScannerIcon
internal val ReadyScreenLambda5 = ReadyScreenChangeCounterIcon
internal val ReadyScreenLambda6 = ReadyScreenToAccountButtonContent
internal val ReadyScreenLambda7 = ReadyScreenMyPlacesButtonContent
internal val ReadyScreenLambda8 = ReadyScreenNoteButtonContent
internal val ReadyScreenLambda9 = ReadyScreenChangeCounterButtonContent
internal val ReadyScreenLambda10 = ReadyScreenCancelButtonLabel
internal val ReadyScreenLambda11 = ReadyScreenResetButtonLabel
