/*
 * Detects which barcode-scanner hardware the device has, publishes the result as a StateFlow, and
 * merges scans from several channels into one SharedFlow of BarcodeScan events. Detection runs at
 * construction and again in start(). It walks an ordered list of checks where the first match
 * wins. start() then registers one broadcast receiver for many vendor intent actions. For two
 * detected types it also broadcasts a configuration profile or binds a vendor scanner service over
 * raw Binder transactions. Every channel funnels into emitScan(), which trims the code, drops
 * duplicates within 300 ms and emits; start() and stop() should be paired on the same context,
 * since the receiver and the binding are registered on it.
 */
package ru.briderix.tsd.core.scanner

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Универсальный менеджер сканеров штрих-кодов ТСД.
 *
 * Поддерживаемые устройства:
 *   - Zebra / Symbol (TC, MC, EC, WT series, DataWedge)
 *   - Movfast (S55, MFT, RANGER)
 *   - Honeywell (EDA, CT, CK, CN series)
 *   - Urovo (DT, I6, RT series)
 *   - Newland (NLS series)
 *   - Внешние USB / Bluetooth сканеры
 *
 * Каналы приёма:
 *   1. Zebra DataWedge Intent — BroadcastReceiver + авто-настройка профиля
 *   2. Movfast AIDL Binder — BIND_AUTO_CREATE + callback
 *   3. Универсальный Intent API разных производителей
 *   4. InputDevice detection — Bluetooth/USB сканеры через InputManager
 *
 * Дедупликация: повтор того же кода в течение 300ms отсекается.
 */
class TsdScannerManager(private val context: Context) {

    /**
     * SCAN_INTENT_ACTION is written into the pushed profile's intent output and added to the
     * receiver's filter, so changing it changes both ends together.
     */
    companion object {
        private const val TAG = "TsdScannerManager"
        private const val DATAWEDGE_ACTION = "com.symbol.datawedge.api.ACTION"

        // Intent-Action для получения данных
        const val SCAN_INTENT_ACTION = "ru.briderix.tsd.SCAN"
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Состояние сканера (реактивное UI)
    // ═════════════════════════════════════════════════════════════════════════

    // SharedFlow — поток сканов
    private val _scanEvents = MutableSharedFlow<BarcodeScan>(
        replay = 0,
        extraBufferCapacity = 64,
    )
    /**
     * Hot stream with no replay: a collector sees only scans emitted after it subscribes. The
     * 64-slot extra buffer lets emitScan's tryEmit succeed while slow collectors catch up.
     */
    val scanEvents: SharedFlow<BarcodeScan> = _scanEvents.asSharedFlow()

    // StateFlow — информация о сканере (latest value)
    private val _scannerInfo = MutableStateFlow(HardwareScannerInfo())
    /**
     * Holds the latest detection result. detectHardwareScanner() replaces it whole, and that can
     * run again in start() and on Bluetooth connect/disconnect broadcasts.
     */
    val scannerInfo: StateFlow<HardwareScannerInfo> = _scannerInfo.asStateFlow()

    /**
     * Non-null while the receiver counts as registered; registerScanReceiver() uses it to avoid
     * registering twice, and unregisterScanReceiver() clears it.
     */
    private var scanReceiver: BroadcastReceiver? = null
    /**
     * Kept so stop() can unbind the same connection object that was passed to bindService.
     */
    private var movfastServiceConnection: ServiceConnection? = null
    /**
     * Set in onServiceConnected and cleared on disconnect or stop(); connectMovfastScanner() skips
     * binding while this binder is alive.
     */
    private var movfastScannerBinder: IBinder? = null
    /**
     * Dedup state for emitScan(); only scans that are actually emitted update it.
     */
    private var lastScannedBarcode = ""
    /**
     * Starts at 0, so the first scan's age is the full epoch time and always passes the 300 ms
     * check.
     */
    private var lastScannedTime = 0L

    // ═════════════════════════════════════════════════════════════════════════
    // Жизненный цикл
    // ═════════════════════════════════════════════════════════════════════════

    init {
        // Detects with the constructor's context so scannerInfo has a meaningful value before
        // start() is ever called.
        detectHardwareScanner()
    }

    /**
     * Инициализация сканера: авто-настройка профилей и запуск слушателей.
     */
    fun start(activityContext: Context) {
        // Detecting again lets an external scanner attached after construction take priority
        // before the branch below picks a setup path.
        detectHardwareScanner() // Re-detect for BLE/USB runtime devices
        // Registered for every detected type, including generic and bluetooth, because the
        // broadcast channel covers most vendors.
        registerScanReceiver(activityContext)
        // Only two types need active setup; all others rely on the receiver alone. Because the
        // external check in detection wins first, a device that also has a built-in scanner gets
        // no profile or service binding while an external one is attached.
        when (_scannerInfo.value.type) {
            "zebra" -> configureZebraDataWedge(activityContext)
            "movfast" -> connectMovfastScanner(activityContext)
        }
    }

    /** Остановка и отключение. */
    fun stop(activityContext: Context) {
        // Both helpers do nothing when nothing is registered or bound, so a repeated stop() has no
        // effect.
        unregisterScanReceiver(activityContext)
        disconnectMovfastScanner(activityContext)
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Отправка сканов (публичный API)
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Эмит штрих-кода во все подписанные Flow.
     * Дедупликация: дубликаты в окне 300ms отсекаются.
     */
    @Synchronized
    fun emitScan(barcode: String, source: String) {
        // Trimming first means " 123 " and "123" count as the same code for deduplication and are
        // both emitted as "123".
        val clean = barcode.trim()
        if (clean.isEmpty()) return

        // Wall-clock milliseconds serve both for the dedup window and as the BarcodeScan
        // timestamp.
        val now = System.currentTimeMillis()

        // Дедупликация: буфер 300ms
        if (clean == lastScannedBarcode && now - lastScannedTime < 300) {
            // Example: "A" emitted at t=1000, "A" again at 1250 is dropped (250 < 300) and does
            // not move the window, so "A" at 1350 is emitted (350); a different code passes
            // immediately.
            Log.d(TAG, "Suppressed duplicate scan within 300ms: $clean ($source)")
            return
        }
        // The method is @Synchronized because scans arrive from the receiver on the main thread
        // and from the service callback on a Binder thread; this compare-and-update must not
        // interleave.
        lastScannedBarcode = clean
        lastScannedTime = now

        Log.i(TAG, "Hardware scan received: $clean from $source")
        // tryEmit never suspends. With no collectors the scan is simply discarded; if a collector
        // lags past the 64-slot buffer, tryEmit returns false and the scan is lost, since the
        // result is ignored.
        _scanEvents.tryEmit(BarcodeScan(clean, source, now))
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Детекция сканера
    // ═════════════════════════════════════════════════════════════════════════

    private fun detectHardwareScanner() {
        // Build values are normalised once: lowercase for brand substring checks, uppercase for
        // model prefix checks such as "TC52" starting with "TC".
        val manufacturerLower = Build.MANUFACTURER?.lowercase().orEmpty()
        val brandLower = Build.BRAND?.lowercase().orEmpty()
        val modelUpper = Build.MODEL?.uppercase().orEmpty()
        // Read via reflection and empty when the property is absent or unreadable; only the first
        // built-in branch passes it on.
        val scannerModel = getSystemProperty("ro.symbol.scanner.model")

        // 0. Универсальная детекция (InputDevice) — приоритет для BLE/Wireless сканеров
        val externalScanner = findExternalScannerName()
        // Checks run in a fixed order and the first match returns, so order decides ties. A model
        // "RT40" whose manufacturer contains "movfast" is classified "urovo", because that prefix
        // check runs earlier; an external scanner beats every built-in one.
        if (!externalScanner.isNullOrEmpty()) {
            // The external device's name goes in the last argument, where the next branch puts an
            // empty string.
            _scannerInfo.value = HardwareScannerInfo(
                true, "bluetooth",
                Build.MODEL, Build.MANUFACTURER,
                "", externalScanner,
            )
            Log.i(TAG, "Detected external Bluetooth/USB scanner: $externalScanner")
            return
        }

        // 1. Zebra / Symbol / TC / MC / EC / WT
        if (manufacturerLower.contains("zebra") || manufacturerLower.contains("symbol")
            || brandLower.contains("zebra") || brandLower.contains("symbol")
            || modelUpper.startsWith("TC") || modelUpper.startsWith("MC") 
            || modelUpper.startsWith("EC") || modelUpper.startsWith("WT") 
            || hasPackage("com.symbol.datawedge")) {
            // Also taken when only the configuration package is installed, whatever the brand or
            // model.
            _scannerInfo.value = HardwareScannerInfo(
                true, "zebra",
                Build.MODEL, Build.MANUFACTURER,
                scannerModel, "",
            )
            Log.i(TAG, "Detected Zebra TSD scanner: ${Build.MODEL}")
            return
        }

        // 2. Honeywell
        if (manufacturerLower.contains("honeywell") || modelUpper.startsWith("EDA") || modelUpper.startsWith("CT") || modelUpper.startsWith("CK") || modelUpper.startsWith("CN")) {
            // Only four arguments are passed here, so the remaining fields take
            // HardwareScannerInfo's defaults.
            _scannerInfo.value = HardwareScannerInfo(
                true, "honeywell",
                Build.MODEL, Build.MANUFACTURER,
            )
            Log.i(TAG, "Detected Honeywell TSD scanner: ${Build.MODEL}")
            return
        }

        // 3. Urovo
        if (manufacturerLower.contains("urovo") || modelUpper.startsWith("DT") || modelUpper.startsWith("I6") || modelUpper.startsWith("RT")) {
            _scannerInfo.value = HardwareScannerInfo(
                true, "urovo",
                Build.MODEL, Build.MANUFACTURER,
            )
            Log.i(TAG, "Detected Urovo TSD scanner: ${Build.MODEL}")
            return
        }

        // 4. Newland
        if (manufacturerLower.contains("newland") || modelUpper.startsWith("NLS")) {
            _scannerInfo.value = HardwareScannerInfo(
                true, "newland",
                Build.MODEL, Build.MANUFACTURER,
            )
            Log.i(TAG, "Detected Newland TSD scanner: ${Build.MODEL}")
            return
        }

        // 4.5. Movfast / XCheng handhelds (S55, MFT, RANGER)
        if (manufacturerLower.contains("movfast") || brandLower.contains("movfast")
            || modelUpper.startsWith("S55") || modelUpper.startsWith("MFT")
            || modelUpper.contains("RANGER")
            || hasPackage("com.xcheng.scannere3") || hasPackage("com.xcheng.datawedge")) {
            // Matched on brand, model or installed vendor packages; this is the only type that
            // leads start() to bind a service.
            _scannerInfo.value = HardwareScannerInfo(
                true, "movfast",
                Build.MODEL, Build.MANUFACTURER,
            )
            Log.i(TAG, "Detected Movfast TSD scanner: ${Build.MODEL}")
            return
        }
        
        // 4.6 Другие производители ТСД
        if (manufacturerLower.contains("point mobile") || manufacturerLower.contains("cipherlab")
            || manufacturerLower.contains("datalogic") || manufacturerLower.contains("chainway")
            || manufacturerLower.contains("seuic") || manufacturerLower.contains("sunmi")
            || manufacturerLower.contains("idata") || manufacturerLower.contains("bluebird")
            || manufacturerLower.contains("m3 mobile") || manufacturerLower.contains("unitech")
            || manufacturerLower.contains("casio")) {
            // Known manufacturers without dedicated handling get the same "generic" record as the
            // final fallback, differing only in the log line.
            _scannerInfo.value = HardwareScannerInfo(
                true, "generic",
                Build.MODEL, Build.MANUFACTURER,
            )
            Log.i(TAG, "Detected Generic TSD scanner: ${Build.MANUFACTURER} ${Build.MODEL}")
            return
        }

        // 5. Универсальный / Generic (USB / Bluetooth HID)
        _scannerInfo.value = HardwareScannerInfo(
            true, "generic",
            Build.MODEL, Build.MANUFACTURER,
        )
    }

    /**
     * Walks every input device and returns the original-case name of the first one that is
     * external and whose lowercase name contains one of the listed substrings, e.g. "USB Barcode
     * Scanner". Matching is by plain substring. Any failure yields null, so detection falls
     * through to the build checks.
     */
    @Suppress("DEPRECATION")
    private fun findExternalScannerName(): String? {
        try {
            // A missing service, or one that is not an InputManager, returns null instead of
            // throwing.
            val im = context.getSystemService(Context.INPUT_SERVICE) as? InputManager ?: return null
            for (id in im.inputDeviceIds) {
                // A device can vanish between listing ids and looking one up, hence skipping null
                // devices.
                val device = im.getInputDevice(id) ?: continue
                val name = device.name?.lowercase() ?: continue
                // Признаки внешнего сканера: внешняя шина (BLE/USB) И ключевые слова в имени
                val nameLooksLikeScanner = name.contains("scanner") || name.contains("barcode") || 
                    name.contains("ring") || name.contains("newland") || name.contains("eyoyo") ||
                    name.contains("netum") || name.contains("tera") || name.contains("inateck") ||
                    name.contains("alacrity") || name.contains("symbol") || name.contains("bs80") ||
                    name.contains("wd1") || name.contains("wd2") || name.contains("wd3")

                // Both conditions are required: a built-in device with a matching name, or an
                // external keyboard without any keyword, is ignored.
                if (device.isExternal && nameLooksLikeScanner) {
                    return device.name
                }
            }
        } catch (e: Exception) { /* игнорируем сбои системы */ }
        return null
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Zebra DataWedge — автоматическая настройка профиля
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Автоматическая настройка DataWedge профиля "Revizor TSD":
     *   - Barcode input с автовыбором сканера
     *   - Intent output (broadcast SCAN_INTENT_ACTION)
     *   - Keystroke output (Keyboard Wedge) через BDF
     */
    private fun configureZebraDataWedge(ctx: Context) {
        // Profile creation and configuration are fire-and-forget broadcasts; nothing waits for a
        // result, so the success log below only means the broadcasts were sent.
        try {
            // 1. Создаём профиль
            sendZebraDataWedgeCommand(ctx, "com.symbol.datawedge.api.CREATE_PROFILE", "Revizor TSD")

            // 2. Настраиваем профиль через SET_CONFIG
            val profileConfig = Bundle().apply {
                // Must match the name sent with CREATE_PROFILE above, since this configuration
                // updates that profile.
                putString("PROFILE_NAME", "Revizor TSD")
                putString("PROFILE_ENABLED", "true")
                putString("CONFIG_MODE", "UPDATE")

                // Associates the profile with this app's package and the "*" wildcard, covering
                // all of its activities.
                putParcelableArray("APP_LIST", arrayOf(Bundle().apply {
                    putString("PACKAGE_NAME", ctx.packageName)
                    putStringArray("ACTIVITY_LIST", arrayOf("*"))
                }))

                // Three plugins go out in one PLUGIN_CONFIG list: barcode input, intent output and
                // keystroke output.
                val pluginBundles = ArrayList<Bundle>()

                // Barcode Input — автовыбор сканера
                pluginBundles.add(Bundle().apply {
                    putString("PLUGIN_NAME", "BARCODE")
                    putString("RESET_CONFIG", "true")
                    putBundle("PARAM_LIST", Bundle().apply {
                        putString("scanner_selection", "auto")
                        putString("scanner_input_enabled", "true")
                    })
                })

                // Intent Output
                pluginBundles.add(Bundle().apply {
                    putString("PLUGIN_NAME", "INTENT")
                    putString("RESET_CONFIG", "true")
                    putBundle("PARAM_LIST", Bundle().apply {
                        putString("intent_output_enabled", "true")
                        // The same action the receiver filters for, which links the profile's
                        // output to registerScanReceiver().
                        putString("intent_action", SCAN_INTENT_ACTION)
                        putString("intent_delivery", "2") // Broadcast
                    })
                })

                // Keystroke Output — Keyboard Wedge через BDF
                pluginBundles.add(Bundle().apply {
                    // With keystroke output also enabled, scanned data may reach focused text
                    // fields as key events in addition to the intent.
                    putString("PLUGIN_NAME", "KEYSTROKE")
                    putString("RESET_CONFIG", "true")
                    putBundle("PARAM_LIST", Bundle().apply {
                        putString("keystroke_output_enabled", "true")
                        putString("keystroke_action_char", "1")
                        putBundle("bdf_params", Bundle().apply {
                            putString("bdf_enabled", "true")
                            putString("bdf_send_enter", "true")
                            putString("bdf_send_data", "true")
                        })
                    })
                })

                // Passed as a parcelable ArrayList under PLUGIN_CONFIG, whereas APP_LIST above is
                // a parcelable array.
                putParcelableArrayList("PLUGIN_CONFIG", pluginBundles)
            }

            // 3. Отправляем конфигурацию
            ctx.sendBroadcast(Intent(DATAWEDGE_ACTION).apply {
                putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig)
            })

            Log.i(TAG, "Zebra DataWedge profile 'Revizor TSD' configured")
        } catch (e: Exception) {
            Log.w(TAG, "DataWedge config failed: ${e.message}")
        }
    }

    /**
     * Sends one string-valued API extra on the shared action; failures are swallowed, so a failed
     * CREATE_PROFILE still lets SET_CONFIG be sent.
     */
    private fun sendZebraDataWedgeCommand(ctx: Context, action: String, extra: String) {
        try {
            ctx.sendBroadcast(Intent(DATAWEDGE_ACTION).putExtra(action, extra))
        } catch (_: Exception) {}
    }

    // ═════════════════════════════════════════════════════════════════════════
    // BroadcastReceiver — мультиканальный приём данных
    // ═════════════════════════════════════════════════════════════════════════

    private fun registerScanReceiver(ctx: Context) {
        // A second registration is skipped. The field stays set even if registerReceiver below
        // throws, so later start() calls won't retry until stop() clears it.
        if (scanReceiver != null) return
        scanReceiver = object : BroadcastReceiver() {
            // Without a handler argument this runs on the main thread, which is why emitScan()
            // locks against the Binder callback.
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                val action = intent.action ?: return

                // Bluetooth connect/disconnect only refreshes scannerInfo; it carries no barcode
                // and does not run vendor setup again.
                if (action == BluetoothDevice.ACTION_ACL_CONNECTED || action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                    detectHardwareScanner() // Обновляем инфо при подключении/отключении BLE
                    return
                }

                val barcode = extractBarcodeFromIntent(intent)
                if (!barcode.isNullOrEmpty()) {
                    // The source is tagged "intent:" plus the action, which lets collectors tell
                    // channels apart.
                    emitScan(barcode, "intent:$action")
                }
            }
        }

        // One receiver covers every vendor action, so broadcasts arrive here regardless of the
        // detected type.
        val filter = IntentFilter().apply {
            // Zebra DataWedge
            addAction(SCAN_INTENT_ACTION)
            addAction("com.symbol.datawedge.api.RESULT_ACTION")
            // Honeywell
            addAction("com.honeywell.decode.intent.action.SCAN_RESULT")
            addAction("android.intent.ACTION_DECODE_DATA")
            // Newland
            addAction("nlscan.action.SCANNER_RESULT")
            addAction("ACTION_BAR_SCAN")
            addAction("scan.rcv.message")
            // Movfast / XCheng
            addAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
            addAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST_INPUT")
            // Bluetooth HID Detection
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            // Common
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        try {
            // From API 33 an export flag is passed explicitly; EXPORTED is needed because scan
            // broadcasts come from other packages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                ctx.registerReceiver(scanReceiver, filter)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error registering scan receiver: ${e.message}")
        }
    }

    /**
     * Unregister errors, such as after a failed registration, are ignored, and the field is
     * cleared either way.
     */
    private fun unregisterScanReceiver(ctx: Context) {
        scanReceiver?.let {
            try { ctx.unregisterReceiver(it) } catch (_: Exception) {}
            scanReceiver = null
        }
    }

    /**
     * Извлечение штрих-кода из Intent сканера.
     * Проверяет известные ключи extras Zebra, Honeywell, Newland, XCheng
     * и универсальные ключи.
     */
    private fun extractBarcodeFromIntent(intent: Intent): String? {
        // Zebra DataWedge — основной формат
        if (intent.hasExtra("com.symbol.datawedge.data_string")) {
            // Keys are tried in order and the first one present decides. If its value is not a
            // String, getStringExtra yields null and later keys are never consulted.
            return intent.getStringExtra("com.symbol.datawedge.data_string")
        }

        if (intent.hasExtra("scan_result_one")) {
            return intent.getStringExtra("scan_result_one")
        }

        if (intent.hasExtra("EXTRA_SCAN_RESULT")) {
            return intent.getStringExtra("EXTRA_SCAN_RESULT")
        }
        if (intent.hasExtra("EXTRA_SCAN_DATA")) {
            return intent.getStringExtra("EXTRA_SCAN_DATA")
        }

        // Generic scanner apps
        if (intent.hasExtra("barcode")) {
            return intent.getStringExtra("barcode")
        }
        if (intent.hasExtra("barcode_string")) {
            return intent.getStringExtra("barcode_string")
        }

        // XCheng (Movfast)
        if (intent.hasExtra("EXTRA_BARCODE_DECODING_DATA")) {
            // These two keys accept either a String or a byte array decoded as UTF-8; any other
            // value type falls through to the following keys.
            val extra = intent.extras?.get("EXTRA_BARCODE_DECODING_DATA")
            if (extra is String) return extra
            if (extra is ByteArray) return String(extra, Charsets.UTF_8)
        }
        if (intent.hasExtra("SCAN_DECODING_DATA")) {
            val extra = intent.extras?.get("SCAN_DECODING_DATA")
            if (extra is String) return extra
            if (extra is ByteArray) return String(extra, Charsets.UTF_8)
        }

        // Generic names such as "data" come last, so vendor-specific keys win when an intent
        // carries several.
        if (intent.hasExtra("data")) {
            return intent.getStringExtra("data")
        }
        if (intent.hasExtra("scannerdata")) {
            return intent.getStringExtra("scannerdata")
        }

        // Null makes the receiver ignore the intent, just like an empty result.
        return null
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Movfast / Xcheng AIDL
    // ═════════════════════════════════════════════════════════════════════════

    private fun connectMovfastScanner(ctx: Context) {
        // Returns early only when a live binder is already held.
        if (movfastScannerBinder != null && movfastScannerBinder?.isBinderAlive == true) return
        try {
            // Setting the package makes this an explicit service intent, which bindService
            // requires on current Android versions; BIND_AUTO_CREATE starts the service if it is
            // not running.
            val intent = Intent("com.xcheng.scannere3.scanservice")
            intent.`package` = "com.xcheng.scannere3"
            movfastServiceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    // Configuration runs here, on every (re)connection, because the binder only
                    // becomes usable once this callback delivers it.
                    movfastScannerBinder = service
                    if (service != null) configureMovfastScanner(service, ctx.packageName)
                }
                override fun onServiceDisconnected(name: ComponentName?) {
                    // Only the binder is cleared; the connection object stays so stop() can still
                    // unbind it.
                    movfastScannerBinder = null
                }
            }
            ctx.bindService(intent, movfastServiceConnection!!, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to connect to Movfast scanner service: ${e.message}")
        }
    }

    /**
     * Runs only if a connection was created; both fields are cleared so a later start() binds
     * afresh.
     */
    private fun disconnectMovfastScanner(ctx: Context) {
        movfastServiceConnection?.let {
            try { ctx.unbindService(it) } catch (_: Exception) {}
            movfastServiceConnection = null
            movfastScannerBinder = null
        }
    }

    /**
     * Sends five setting transactions with fixed codes, then registers a local Binder as callback
     * via transaction 1. Each setting call swallows its own failure, so registration is attempted
     * even if settings fail; an exception during registration is logged here.
     */
    private fun configureMovfastScanner(service: IBinder, pkgName: String) {
        try {
            // Настройки сервиса через коды транзакций IScanner
            setScannerBoolean(service, 41, true)
            setScannerBoolean(service, 42, true)
            setScannerBoolean(service, 40, true)
            setScannerBoolean(service, 61, false)
            setScannerString(service, 58, pkgName)

            // A plain Binder implements the callback by hand: transaction 1 carries one decoded
            // string, which goes to emitScan() tagged "movfast-aidl" on a Binder thread.
            val callback = object : Binder() {
                override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                    if (code == 1) { // результат декодирования
                        // Throws SecurityException if the incoming interface token differs, so
                        // only parcels written for this descriptor are read.
                        data.enforceInterface("com.xcheng.scanner.IScannerCallBack")
                        val barcode = data.readString()
                        if (!barcode.isNullOrEmpty()) emitScan(barcode, "movfast-aidl")
                        // Writing no-exception keeps the reply in the form the caller's
                        // readException() expects.
                        reply?.writeNoException()
                        return true
                    }
                    // Other codes get Binder's default handling, which covers the framework's own
                    // transactions such as interface queries.
                    return super.onTransact(code, data, reply, flags)
                }
            }
            // Attaching the descriptor makes getInterfaceDescriptor() report it and
            // queryLocalInterface() return this object for in-process lookups.
            callback.attachInterface(object : IInterface {
                override fun asBinder(): IBinder = callback
            }, "com.xcheng.scanner.IScannerCallBack")

            // Регистрация callback (транзакция 1 интерфейса IScanner)
            val registerData = Parcel.obtain()
            val registerReply = Parcel.obtain()
            try {
                // Parcel layout is the interface token, then the callback binder; readException()
                // rethrows any error the service wrote, which the outer catch logs.
                registerData.writeInterfaceToken("com.xcheng.scanner.IScanner")
                registerData.writeStrongBinder(callback)
                service.transact(1, registerData, registerReply, 0)
                registerReply.readException()
                Log.i(TAG, "Movfast scanner callback registered")
            } finally {
                // Recycled in finally so the pooled parcels are returned even if transact throws.
                registerData.recycle()
                registerReply.recycle()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error configuring Movfast scanner: ${e.message}")
        }
    }

    /**
     * Writes the interface token, then the flag as int 1 or 0, the usual AIDL encoding of a
     * boolean; every error is swallowed.
     */
    private fun setScannerBoolean(service: IBinder, code: Int, value: Boolean) {
        try {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.xcheng.scanner.IScanner")
                data.writeInt(if (value) 1 else 0)
                service.transact(code, data, reply, 0)
                reply.readException()
            } finally { data.recycle(); reply.recycle() }
        } catch (_: Exception) {}
    }

    /**
     * Same pattern as setScannerBoolean but with a string argument; above it sends this app's
     * package name.
     */
    private fun setScannerString(service: IBinder, code: Int, value: String) {
        try {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.xcheng.scanner.IScanner")
                data.writeString(value)
                service.transact(code, data, reply, 0)
                reply.readException()
            } finally { data.recycle(); reply.recycle() }
        } catch (_: Exception) {}
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Утилиты
    // ═════════════════════════════════════════════════════════════════════════

    private fun hasPackage(packageName: String): Boolean {
        // getPackageInfo throws NameNotFoundException when the package is not found, which maps to
        // false; other exceptions reach the caller.
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) { false }
    }

    /**
     * Calls the hidden static SystemProperties.get(String) by reflection with a null receiver; a
     * missing class or method, or a non-String result, yields an empty string.
     */
    private fun getSystemProperty(key: String): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            (method.invoke(null, key) as? String).orEmpty()
        } catch (_: Exception) { "" }
    }
}
