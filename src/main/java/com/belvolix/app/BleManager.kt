/*
 * Wraps Android's Bluetooth LE stack for a listener that only ever receives JSON strings:
 * scanning, a single GATT connection, service discovery, reads, writes and notification
 * subscriptions. A connection proceeds connect, then connection-state callback, then MTU request,
 * then service discovery, which reports the service tree and queues a battery read and
 * subscriptions. Every read, write and descriptor write goes through one FIFO of lambdas that is
 * touched only on the main looper. At most one operation is in flight; the matching GATT callback,
 * or a 3 s timeout, releases it and starts the next.
 */
package com.belvolix.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import java.util.ArrayDeque
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Motor BLE nativo. Encapsula escaneo LE, conexión GATT, descubrimiento
 * de servicios, escrituras normal/sin-respuesta, lecturas, notificaciones y
 * lectura de batería, serializando la cola de operaciones GATT y
 * aplicando un temporizador de seguridad anti-cuelgue.
 *
 * Todos los callbacks emiten strings JSON.
 */
@SuppressLint("MissingPermission")
class BleManager(
    private val context: Context,
    private val listener: Listener
) {

    /**
     * Receives every outcome as a JSON string, or a tag and message for logs. Methods may be
     * called from the GATT callback thread as well as the main thread.
     */
    interface Listener {
        fun onScanResult(json: String)
        fun onBleState(json: String)
        fun onBatteryLevel(json: String)
        fun onServicesDiscovered(json: String)
        fun onBleData(json: String)
        fun onBleLog(tag: String, msg: String)
    }

    /**
     * Main-looper handler. Every change to opQueue and opInFlight is posted here, so the queue
     * needs no locking even though GATT callbacks arrive on other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * The single live connection. It is null before connect and after closeGatt, and the public
     * read, write and notify calls return early while it is null.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Upper-cased address of the last connect target. It is reused in every state event, including
     * later disconnects.
     */
    private var currentMac: String = ""
    /**
     * Guards against starting a second scan with the same callback and against stopping a scan
     * that never started.
     */
    private var isScanning = false

    /**
     * Read on each access rather than cached, so a missing or replaced adapter is seen at call
     * time.
     */
    private val adapter: BluetoothAdapter? get() = bluetoothManager.adapter

    companion object {
        // --- UUIDs BLE ---
        val UUID_BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        /**
         * The standard Bluetooth SIG short UUIDs below are expanded onto the base UUID: Battery
         * Service/Level, Immediate Alert service/Alert Level, and the Client Characteristic
         * Configuration Descriptor.
         */
        val UUID_BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        val UUID_ALERT_SERVICE: UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb")
        val UUID_ALERT_LEVEL: UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb")
        /**
         * Characteristics of this service that can notify or indicate are subscribed to
         * automatically after discovery.
         */
        val UUID_FITCLOUD_SERVICE: UUID = UUID.fromString("000001ff-3c17-d293-8e48-14fe2e4da212")
        val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Longest wait for a GATT callback before the queue slot is forced free.
         */
        private const val OP_TIMEOUT_MS = 3000L
    }

    // --- Cola de operaciones GATT + temporizador anti-cuelgue ---
    private val opQueue = ArrayDeque<() -> Boolean>()
    /**
     * True from the moment an op is started until finishOp or the timeout clears it. enqueueOp
     * starts work only while it is false.
     */
    private var opInFlight = false
    /**
     * Fires only if no callback released the slot in time. Clearing the flag and calling runNextOp
     * keeps later operations from waiting forever behind a lost callback.
     */
    private val opTimeoutRunnable = Runnable {
        if (opInFlight) {
            listener.onBleLog("BLE", "Timeout en operación GATT (3s), avanzando cola")
            opInFlight = false
            runNextOp()
        }
    }

    /**
     * True only when every permission for this API level is granted. An empty denial on any one
     * makes scanning and connecting bail out.
     */
    fun hasBlePermissions(): Boolean {
        return requiredPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Android 12 and later use the dedicated scan/connect runtime permissions; older versions gate
     * LE scanning behind location permissions.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    fun startScan() {
        if (!hasBlePermissions()) {
            listener.onBleLog("PERM", "Faltan permisos Bluetooth")
            return
        }
        val ad = adapter
        if (ad == null || !ad.isEnabled) {
            listener.onBleLog("BLE", "Activa el Bluetooth del móvil")
            return
        }
        // Checked after the permission and adapter checks, so a repeated call while scanning is
        // silent.
        if (isScanning) return

        // If the adapter exposes no LE scanner, the method returns without setting isScanning.
        val scanner = ad.bluetoothLeScanner ?: return
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // Null filters report every advertising device. Low-latency mode trades battery for faster
        // discovery.
        isScanning = true
        scanner.startScan(null, settings, scanCallback)
        listener.onBleLog("SCAN", "Escaneo BLE iniciado")
    }

    fun stopScan() {
        if (!isScanning) return
        // Without permission the stop call is skipped and isScanning stays true.
        if (!hasBlePermissions()) return
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        isScanning = false
        listener.onBleLog("SCAN", "Escaneo BLE detenido")
    }

    /**
     * Every advertisement is forwarded, so the same device can appear many times with changing
     * rssi, for example {"mac":"AA:BB:…","name":"","rssi":-67}.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            // Prefers the cached device name, then the name in the advertisement, else an empty
            // string.
            val name = device.name ?: (result.scanRecord?.deviceName ?: "")
            val json = JSONObject().apply {
                put("mac", device.address)
                put("name", name)
                put("rssi", result.rssi)
            }.toString()
            listener.onScanResult(json)
        }

        // Clearing the flag lets a later startScan try again.
        override fun onScanFailed(errorCode: Int) {
            isScanning = false
            listener.onBleLog("SCAN", "Error escaneo BLE: $errorCode")
        }
    }

    // --- Conexión GATT ---
    fun connect(mac: String) {
        // Failures before any GATT call are still reported as a "disconnected" state carrying an
        // error text.
        if (!hasBlePermissions()) {
            emitState("disconnected", mac, "Faltan permisos BLE")
            return
        }
        val ad = adapter
        if (ad == null || !ad.isEnabled) {
            emitState("disconnected", mac, "Bluetooth desactivado")
            return
        }
        // Stops scanning and tears down any previous connection, along with its pending queue,
        // before the new attempt.
        stopScan()
        closeGatt()
        // getRemoteDevice accepts only upper-case colon-separated addresses, so "
        // aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF". A malformed value throws, which is
        // caught below.
        currentMac = mac.trim().uppercase()
        emitState("connecting", currentMac, null)

        try {
            val device = ad.getRemoteDevice(currentMac)
            // Direct connection (autoConnect false) over the LE transport. The result arrives in
            // gattCallback.onConnectionStateChange.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            emitState("disconnected", currentMac, "MAC inválida o error: ${e.message}")
        }
    }

    /**
     * Emits the state immediately instead of waiting for the disconnect callback.
     */
    fun disconnect() {
        closeGatt()
        emitState("disconnected", currentMac, null)
    }

    /**
     * Returns silently when not connected or when the device has no standard battery
     * characteristic. The value comes back through onBatteryLevel.
     */
    fun readBattery() {
        val g = gatt ?: return
        val svc = g.getService(UUID_BATTERY_SERVICE) ?: return
        val chr = svc.getCharacteristic(UUID_BATTERY_LEVEL) ?: return
        enqueueRead(g, chr)
    }

    fun vibrate(level: Int) {
        // Immediate Alert levels are 0 to 2, so 5 becomes 2 and is written as "02" without
        // response.
        val safeLevel = level.coerceIn(0, 2)
        val hex = String.format("%02X", safeLevel)
        writeHex(UUID_ALERT_SERVICE.toString(), UUID_ALERT_LEVEL.toString(), hex, false)
    }

    /**
     * UUID strings go through UUID.fromString, so a malformed UUID throws to the caller instead of
     * being logged.
     */
    fun writeHex(serviceUuid: String, charUuid: String, hex: String, withResponse: Boolean) {
        val g = gatt ?: run {
            listener.onBleLog("BLE", "No hay conexión BLE activa")
            return
        }
        val svc = g.getService(parseUuid(serviceUuid))
        val chr = svc?.getCharacteristic(parseUuid(charUuid))
        if (chr == null) {
            listener.onBleLog("GATT", "Característica no encontrada: $charUuid")
            return
        }
        // Any non-hex separators are accepted. An empty result also covers odd-length input.
        val bytes = hexToBytes(hex)
        if (bytes.isEmpty()) {
            listener.onBleLog("TX", "Trama HEX vacía o inválida")
            return
        }
        // WRITE_TYPE_DEFAULT asks the peripheral for a write response; NO_RESPONSE is the
        // unacknowledged form.
        val writeType =
            if (withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        enqueueWrite(g, chr, bytes, writeType)
    }

    /**
     * Returns silently on a missing connection, service or characteristic. The value is delivered
     * through onBleData with source "read".
     */
    fun readChar(serviceUuid: String, charUuid: String) {
        val g = gatt ?: return
        val svc = g.getService(parseUuid(serviceUuid)) ?: return
        val chr = svc.getCharacteristic(parseUuid(charUuid)) ?: return
        enqueueRead(g, chr)
    }

    /**
     * Queues the local routing change and the CCCD write as one operation.
     */
    fun setNotify(serviceUuid: String, charUuid: String, enable: Boolean) {
        val g = gatt ?: return
        val svc = g.getService(parseUuid(serviceUuid)) ?: return
        val chr = svc.getCharacteristic(parseUuid(charUuid)) ?: return
        enqueueSetNotify(g, chr, enable)
    }

    // --- Colas (serializa lecturas/escrituras/notify) ---
    private fun enqueueRead(g: BluetoothGatt, chr: BluetoothGattCharacteristic) {
        // readCharacteristic returns false if the stack refuses the request, which frees the slot
        // at once.
        enqueueOp { g.readCharacteristic(chr) }
    }

    private fun enqueueWrite(
        g: BluetoothGatt,
        chr: BluetoothGattCharacteristic,
        payload: ByteArray,
        writeType: Int
    ) {
        enqueueOp {
            // From API 33 the value is passed directly and an int status code is returned. Older
            // versions read the value and write type from the characteristic object itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(chr, payload, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    chr.writeType = writeType
                    chr.value = payload
                    g.writeCharacteristic(chr)
                }
            }
        }
    }

    private fun enqueueSetNotify(g: BluetoothGatt, chr: BluetoothGattCharacteristic, enable: Boolean) {
        enqueueOp {
            // This only routes incoming notifications to this app. The peripheral starts sending
            // only after the CCCD write below.
            g.setCharacteristicNotification(chr, enable)
            val cccd = chr.getDescriptor(UUID_CCCD) ?: return@enqueueOp false
            val props = chr.properties
            // Indication is used only when the characteristic indicates and cannot notify.
            // NOTIFY|INDICATE therefore gets notifications, and INDICATE alone gets indications.
            val value = when {
                !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 &&
                    (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 ->
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    cccd.value = value
                    g.writeDescriptor(cccd)
                }
            }
        }
    }

    /** La op devuelve true si la llamada a la pila GATT se aceptó (espera callback). */
    private fun enqueueOp(op: () -> Boolean) {
        // Posting keeps queue access on the main thread whatever thread enqueued. An op is started
        // immediately only when nothing is in flight.
        mainHandler.post {
            opQueue.addLast(op)
            if (!opInFlight) runNextOp()
        }
    }

    /**
     * The timeout is armed before the op runs, so a callback that comes back quickly can still
     * cancel it in finishOp.
     */
    private fun runNextOp() {
        val next = opQueue.pollFirst() ?: return
        opInFlight = true
        mainHandler.removeCallbacks(opTimeoutRunnable)
        mainHandler.postDelayed(opTimeoutRunnable, OP_TIMEOUT_MS)
        val accepted = try {
            next()
        } catch (e: Exception) {
            listener.onBleLog("GATT", "Excepción en cola GATT: ${e.message}")
            false
        }
        if (!accepted) {
            // La operación no se aceptó: liberar el slot y seguir.
            finishOp()
        }
    }

    /**
     * Called from GATT callbacks on a binder thread, so the release is posted to the main looper
     * to join the queue's thread.
     */
    private fun finishOp() {
        mainHandler.post {
            mainHandler.removeCallbacks(opTimeoutRunnable)
            opInFlight = false
            runNextOp()
        }
    }

    // --- Callbacks GATT ---
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A non-success status on disconnect is reported as an error. Both disconnect paths
            // also close the GATT object and drop queued ops.
            if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onBleLog("BLE", "Desconectado con status=$status")
                closeGatt()
                emitState("disconnected", currentMac, if (status != BluetoothGatt.GATT_SUCCESS) "Error BLE status $status" else null)
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    emitState("connected", currentMac, null)
                    listener.onBleLog("BLE", "Conectado a $currentMac, negociando MTU...")
                    // If the MTU request is accepted, discovery waits for onMtuChanged. If it is
                    // refused or throws, discovery starts here instead.
                    val mtuRequested = try { g.requestMtu(247) } catch (e: Exception) { false }
                    if (!mtuRequested) {
                        g.discoverServices()
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    closeGatt()
                    emitState("disconnected", currentMac, null)
                }
            }
        }

        // Discovery runs even when the MTU change reports a failure status.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            listener.onBleLog("BLE", "MTU=$mtu (status=$status), descubriendo servicios...")
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onBleLog("GATT", "Error descubriendo servicios: $status")
                return
            }
            val services = JSONArray()
            var batteryFound = false
            val notifyTargets = mutableListOf<BluetoothGattCharacteristic>()

            // Produces [{"uuid":…,"characteristics":[{"uuid":…,"properties":["READ","NOTIFY"]}]}].
            // It also collects the battery flag and the subscription targets in the same pass.
            for (svc in g.services) {
                val charsArr = JSONArray()
                for (chr in svc.characteristics) {
                    val propsArr = JSONArray()
                    val p = chr.properties
                    // Infix and binds tighter than !=, so these tests read (p and FLAG) != 0.
                    if (p and BluetoothGattCharacteristic.PROPERTY_READ != 0) propsArr.put("READ")
                    if (p and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) propsArr.put("WRITE")
                    if (p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) propsArr.put("WRITE_NO_RESPONSE")
                    if (p and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) propsArr.put("NOTIFY")
                    if (p and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) propsArr.put("INDICATE")

                    charsArr.put(JSONObject().apply {
                        put("uuid", chr.uuid.toString())
                        put("properties", propsArr)
                    })

                    if (svc.uuid == UUID_BATTERY_SERVICE && chr.uuid == UUID_BATTERY_LEVEL) {
                        batteryFound = true
                    }
                    if (svc.uuid == UUID_FITCLOUD_SERVICE &&
                        (p and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
                            p and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)) {
                        notifyTargets.add(chr)
                    }
                }
                services.put(JSONObject().apply {
                    put("uuid", svc.uuid.toString())
                    put("characteristics", charsArr)
                })
            }
            listener.onServicesDiscovered(services.toString())

            // Queued before the subscriptions, so the queue runs the battery read first, then each
            // CCCD write in discovery order.
            if (batteryFound) readBattery()
            for (chr in notifyTargets) {
                enqueueSetNotify(g, chr, true)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            chr: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Older Android versions call this overload with the value held on the characteristic.
            // Both overloads feed one handler.
            @Suppress("DEPRECATION")
            val value = chr.value ?: ByteArray(0)
            handleCharacteristicRead(chr, value, status)
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            chr: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            handleCharacteristicRead(chr, value, status)
        }

        private fun handleCharacteristicRead(
            chr: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (chr.uuid == UUID_BATTERY_LEVEL && value.isNotEmpty()) {
                    // Battery level is one unsigned byte: 0x64 gives 100, and 0xC8, which is -56
                    // as a Kotlin Byte, gives 200 after masking.
                    val level = value[0].toInt() and 0xFF
                    val json = JSONObject().put("level", level).toString()
                    listener.onBatteryLevel(json)
                } else {
                    val hex = bytesToHex(value)
                    val json = JSONObject().apply {
                        put("charUuid", chr.uuid.toString())
                        put("hex", hex)
                        put("source", "read")
                    }.toString()
                    listener.onBleData(json)
                    listener.onBleLog("READ", "${chr.uuid.toString().take(8)}: $hex")
                }
            } else {
                listener.onBleLog("READ", "Fallo lectura ${chr.uuid.toString().take(8)} status=$status")
            }
            // Called on success and failure alike, so a failed read still releases the queue slot.
            finishOp()
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            chr: BluetoothGattCharacteristic,
            status: Int
        ) {
            listener.onBleLog("GATT", "Write ${chr.uuid.toString().take(8)} status=$status")
            // Every queued write, whether to a characteristic or a CCCD, ends in one of these two
            // callbacks, which advance the queue.
            finishOp()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, desc: BluetoothGattDescriptor, status: Int) {
            listener.onBleLog("GATT", "CCCD ${desc.characteristic.uuid.toString().take(8)} status=$status")
            finishOp()
        }

        // Notifications are unsolicited and never queued, so this path does not call finishOp.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, chr: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = chr.value ?: ByteArray(0)
            handleCharacteristicChanged(chr, value)
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            chr: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleCharacteristicChanged(chr, value)
        }

        // Payload is emitted as spaced upper-case hex, for example [0x0A,0xFF] becomes "0A FF",
        // with source "notify".
        private fun handleCharacteristicChanged(chr: BluetoothGattCharacteristic, value: ByteArray) {
            val hex = bytesToHex(value)
            val json = JSONObject().apply {
                put("charUuid", chr.uuid.toString())
                put("hex", hex)
                put("source", "notify")
            }.toString()
            listener.onBleData(json)
        }
    }

    private fun closeGatt() {
        // The queue reset is posted to the main thread, while the GATT object is released and
        // nulled immediately on the calling thread.
        mainHandler.post {
            mainHandler.removeCallbacks(opTimeoutRunnable)
            opQueue.clear()
            opInFlight = false
        }
        // disconnect and close can throw if the stack is in a bad state; both are attempted
        // independently.
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
    }

    fun destroy() {
        stopScan()
        closeGatt()
    }

    /**
     * Produces {"state":…,"mac":…} and adds "error" only when a message is given.
     */
    private fun emitState(state: String, mac: String, error: String?) {
        val json = JSONObject().apply {
            put("state", state)
            put("mac", mac)
            if (error != null) put("error", error)
        }.toString()
        listener.onBleState(json)
    }

    /**
     * Trims whitespace first; UUID.fromString throws IllegalArgumentException for anything else
     * malformed.
     */
    private fun parseUuid(raw: String): UUID = UUID.fromString(raw.trim())

    private fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString(" ") { "%02X".format(it) }

    /**
     * Strips every non-hex character before pairing digits, so "0a:1B ff" becomes "0a1Bff" and
     * then [0x0A,0x1B,0xFF].
     */
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.replace(Regex("[^0-9A-Fa-f]"), "")
        // Odd lengths such as "ABC", or fewer than two digits, give an empty array, which writeHex
        // reports as invalid.
        if (clean.length < 2 || clean.length % 2 != 0) return ByteArray(0)
        return ByteArray(clean.length / 2) { idx ->
            clean.substring(idx * 2, idx * 2 + 2).toInt(16).toByte()
        }
    }
}
