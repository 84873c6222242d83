/*
 * Holds the fixed, opaque dark-palette colours as ARGB hex, where the leading FF is full alpha;
 * Theme.kt maps most of them into Material 3 roles.
 */
package ru.briderix.tsd.ui.theme

import androidx.compose.ui.graphics.Color

// Палитра тёмной темы
val BgDark          = Color(0xFF0D1117)
val CardDark        = Color(0xFF161B22)
val CardHover       = Color(0xFF21262D)
val BorderDark      = Color(0xFF30363D)
val TextBright      = Color(0xFFF0F6FC)
val TextNormal      = Color(0xFFC9D1D9)
val TextMuted       = Color(0xFF8B949E)
val AccentGreen     = Color(0xFF238636)
/**
 * This colour is not mapped to any scheme role, so only direct references use it.
 */
val AccentGreenHover= Color(0xFF2EA043)
val BlueAccent      = Color(0xFF58A6FF)
val OrangeWarn      = Color(0xFFF0883E)
val RedDanger       = Color(0xFFDA3633)
val YellowWarn      = Color(0xFFD29922)
