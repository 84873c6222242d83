package ru.briderix.tsd.ui.screens

import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ZoneEntity

/** Строка списка мест: пропуск, необязательная зона и флаг isClosing. */
data class PlaceListItem(val pass: PassEntity, val zone: ZoneEntity?, val isClosing: Boolean)
