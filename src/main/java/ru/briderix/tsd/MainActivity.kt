/*
 * Hosts the app's whole Compose UI in one navigation graph and ties the scanner to the activity's
 * lifecycle and key input. At creation it reads the stored session synchronously to choose Ready
 * or Setup as the first screen. Each route builds one screen, handing it the shared application
 * object and navigation callbacks. Count is registered twice, once without a zone and once with a
 * zoneId path argument that Places fills in when a zone is picked. The scanner manager runs from
 * onStart to onStop, and every key event goes to the key interceptor before normal dispatch.
 */
package ru.briderix.tsd

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.runBlocking
import ru.briderix.tsd.ui.navigation.Screen
import ru.briderix.tsd.ui.screens.CountScreen
import ru.briderix.tsd.ui.screens.MarkupScreen
import ru.briderix.tsd.ui.screens.PlacesScreen
import ru.briderix.tsd.ui.screens.ReadyScreen
import ru.briderix.tsd.ui.screens.ScannerScreen
import ru.briderix.tsd.ui.screens.SetupScreen
import ru.briderix.tsd.ui.theme.RevizorTsdTheme

class MainActivity : ComponentActivity() {

    /**
     * Lazy because the application object is not attached while the activity is being constructed;
     * the cast first runs inside onCreate, when the property is first used.
     */
    private val app by lazy { application as TsdApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            RevizorTsdTheme {
                val navController = rememberNavController()
                val session by app.sessionPreferences.sessionFlow
                    .collectAsState(initial = null)

                // remember keeps the start route fixed after the first composition, so the
                // blocking session read runs once rather than on every recomposition. runBlocking
                // holds the main thread until preferences return. A non-empty accessToken starts
                // on Ready, an empty one on Setup.
                val startDestination = remember {
                    // Если сессия уже есть — сразу в Ready, иначе — Setup
                    if (runBlocking { app.sessionPreferences.getSession() }.accessToken.isNotEmpty()) {
                        Screen.Ready.route
                    } else {
                        Screen.Setup.route
                    }
                }

                NavHost(
                    navController = navController,
                    startDestination = startDestination,
                ) {
                    composable(Screen.Setup.route) {
                        SetupScreen(
                            app = app,
                            onConnected = {
                                navController.navigate(Screen.Ready.route) {
                                    // Empties the back stack, Setup and any Ready under it, so
                                    // Back on Ready leaves the app.
                                    popUpTo(navController.graph.id) { inclusive = true }
                                }
                            },
                            onOpenScannerSettings = {
                                navController.navigate(Screen.Scanner.route)
                            },
                        )
                    }

                    composable(Screen.Ready.route) {
                        ReadyScreen(
                            app = app,
                            onNavigateToCount = { navController.navigate(Screen.Count.route) },
                            onNavigateToPlaces = { navController.navigate(Screen.Places.route) },
                            onNavigateToSetup = { navController.navigate(Screen.Setup.route) },
                            onNavigateToScanner = { navController.navigate(Screen.Scanner.route) },
                            onNavigateToMarkup = { navController.navigate(Screen.Markup.route) },
                        )
                    }

                    // The plain Count route passes a null zone, unlike the zoneId variant below.
                    composable(Screen.Count.route) {
                        CountScreen(
                            app = app,
                            zoneId = null,
                            onBack = { navController.popBackStack() },
                        )
                    }

                    // Matches the Count route followed by one extra path segment, which is read as
                    // a string argument. If the arguments bundle is absent, CountScreen gets null,
                    // the same as on the plain route.
                    composable(
                        route = Screen.Count.route + "/{zoneId}",
                        arguments = listOf(
                            navArgument("zoneId") { type = NavType.StringType }
                        )
                    ) { backStack ->
                        CountScreen(
                            app = app,
                            zoneId = backStack.arguments?.getString("zoneId"),
                            onBack = { navController.popBackStack() },
                        )
                    }

                    composable(Screen.Places.route) {
                        PlacesScreen(
                            app = app,
                            onZoneSelected = { zoneId ->
                                navController.navigate(Screen.Count.route + "/$zoneId")
                            },
                            onBack = { navController.popBackStack() },
                        )
                    }

                    composable(Screen.Scanner.route) {
                        ScannerScreen(
                            app = app,
                            onBack = { navController.popBackStack() },
                        )
                    }

                    composable(Screen.Markup.route) {
                        MarkupScreen(
                            app = app,
                            onBack = { navController.popBackStack() },
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with stop in onStop, so the scanner is active only while the activity is visible.
        // The activity itself is passed as the context.
        app.scannerManager.start(this)
    }

    override fun onStop() {
        super.onStop()
        app.scannerManager.stop(this)
    }

    /**
     * Клавиши сначала отдаются перехватчику сканера;
     * если он их обработал, дальше они не передаются.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (app.keyInterceptor.onKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }
}
