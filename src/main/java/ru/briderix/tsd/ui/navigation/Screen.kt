/*
 * Defines a closed set of six singleton screens, each holding a fixed, distinct route string.
 */
package ru.briderix.tsd.ui.navigation

sealed class Screen(val route: String) {
    object Setup    : Screen("setup")
    object Places   : Screen("places")
    object Scanner  : Screen("scanner")
    object Count    : Screen("count")
    object Markup   : Screen("markup")
    object Ready    : Screen("ready")
}
