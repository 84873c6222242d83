package ru.briderix.tsd.ui.theme

// Lower-case names that the screens read, for the same palette colours. A file of their own keeps
// their JVM getters apart from Color.kt's.
val bgDark          = BgDark
val cardDark        = CardDark
val cardHover       = CardHover
val borderDark      = BorderDark
val textBright      = TextBright
val textNormal      = TextNormal
val textMuted       = TextMuted
val accentGreen     = AccentGreen
val blueAccent      = BlueAccent
val orangeWarn      = OrangeWarn
val redDanger       = RedDanger
val yellowWarn      = YellowWarn
