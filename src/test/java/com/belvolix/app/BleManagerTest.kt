/*
 * Drives BleManager through the page bridge of a launched MainActivity, using Robolectric shadows
 * of the adapter, scanner, remote device and GATT connection. Tests read what the page received
 * through Page.events(), json() and logs(), which idle the main looper first. They read what
 * reached the peripheral from the shadow GATT's latestWrittenBytes. connect() is the shared setup:
 * it grants permissions, enables the adapter, connects through the bridge and registers three
 * discoverable services. It then simulates the link coming up and idles the looper, so the work
 * queued by that change has run before a test body continues.
 */
package com.belvolix.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {

    /**
     * This is the upper-case address the remote device is looked up under, and every state event
     * is expected to carry it.
     */
    private val mac = "AA:BB:CC:DD:EE:FF"
    /**
     * The three characteristics share one service and differ by properties. fitChar is readable,
     * writable and notifying, silentChar is readable but gets no value, and writeOnlyChar can only
     * be written.
     */
    private val fitChar = UUID.fromString("000002ff-3c17-d293-8e48-14fe2e4da212")
    private val silentChar = UUID.fromString("000003ff-3c17-d293-8e48-14fe2e4da212")
    private val writeOnlyChar = UUID.fromString("000004ff-3c17-d293-8e48-14fe2e4da212")
    private val fitService = BleManager.UUID_FITCLOUD_SERVICE.toString()

    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val page = Page()

    private fun grantAndEnable() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Each characteristic gets a CCCD descriptor so a subscription has a descriptor to write. The
     * value is set only when one is given, which silentChar depends on.
     */
    private fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(uuid, properties, 0).apply {
            addDescriptor(BluetoothGattDescriptor(BleManager.UUID_CCCD, 0))
            if (value != null) setValue(value)
        }

    /** Connects through the bridge to a peripheral with the Battery, Immediate Alert and FitCloud services. */
    private fun connect(): BluetoothGatt {
        grantAndEnable()
        // The address is given in lower case with a leading space, so the bridge must normalise it
        // to mac for the device lookup below to find the connection.
        page.bridge.connect(" aa:bb:cc:dd:ee:ff")
        val device = adapter.getRemoteDevice(mac)
        // The connection opened by the bridge is recorded on the shadow device, and last() picks
        // the one this call made.
        val gatt = shadowOf(device).bluetoothGatts.last()
        fun service(uuid: UUID, vararg chars: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { chars.forEach { addCharacteristic(it) } }
        // The level byte 0xC8 read as unsigned is 200, the value the connect test expects in
        // onBatteryLevel.
        shadowOf(gatt).addDiscoverableService(service(BleManager.UUID_BATTERY_SERVICE,
            characteristic(BleManager.UUID_BATTERY_LEVEL, PROPERTY_READ, byteArrayOf(0xC8.toByte()))))
        shadowOf(gatt).addDiscoverableService(service(BleManager.UUID_ALERT_SERVICE,
            characteristic(BleManager.UUID_ALERT_LEVEL, PROPERTY_WRITE_NO_RESPONSE)))
        shadowOf(gatt).addDiscoverableService(service(BleManager.UUID_FITCLOUD_SERVICE,
            characteristic(fitChar, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, byteArrayOf(1, 2)),
            characteristic(silentChar, PROPERTY_READ),
            characteristic(writeOnlyChar, PROPERTY_WRITE)))
        // Services are registered before the connection change, so the discovery that follows it
        // finds all three.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // This call is made only for its looper idle, which lets queued GATT work and page calls
        // run.
        page.events()
        return gatt
    }

    @Test
    fun permissionsAreAskedAndTheAnswerLogged() {
        // A fresh test has nothing granted, so the check starts false.
        assertFalse(page.bridge.hasPermissions())
        page.bridge.requestPermissions()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(page.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            request.requestedPermissions)
        val granted = PackageManager.PERMISSION_GRANTED
        // Two answers to the same request, one with both permissions granted and one with a
        // denial, must each produce their own log line, in this order.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(granted, granted))
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(granted, PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("Permisos BLE concedidos", "Permisos BLE denegados"), page.logs("PERM"))
        // The simulated answers change no real grant, so the grants are applied directly before
        // hasPermissions is checked again.
        grantAndEnable()
        assertTrue(page.bridge.hasPermissions())
    }

    @Test
    fun scanNeedsPermissionAndAdapterThenReportsAdvertisements() {
        // The first attempt has no permissions and the second has permissions but the adapter off.
        // Each must log its own reason, and neither may start a scan, as the empty SCAN log shows.
        page.bridge.startScan()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        page.bridge.startScan()
        assertEquals(listOf("Faltan permisos Bluetooth"), page.logs("PERM"))
        assertEquals(listOf("Activa el Bluetooth del móvil"), page.logs("BLE"))
        assertTrue(page.logs("SCAN").isEmpty())

        shadowOf(adapter).setEnabled(true)
        page.bridge.startScan()
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName("Band")
        // The one callback registered with the shadow scanner is fed a single result by hand, with
        // rssi -67 and no scan record.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(device, null, -67, 0L))
        page.bridge.stopScan()

        val result = page.json("onScanResult").single()
        assertEquals(mac, result.getString("mac"))
        assertEquals("Band", result.getString("name"))
        assertEquals(-67, result.getInt("rssi"))
        assertEquals(listOf("Escaneo BLE iniciado", "Escaneo BLE detenido"), page.logs("SCAN"))
        // stopScan must unregister the scan callback as well as log that it stopped.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun connectDiscoversThenReadsBatteryThenSubscribes() {
        val gatt = connect()
        val events = page.events()
        assertEquals(listOf("connecting", "connected"), page.json("onBleState").map { it.getString("state") })
        assertEquals(mac, page.json("onBleState").last().getString("mac"))
        val tree = JSONArray(events.single { it.first == "onServicesDiscovered" }.second)
        val fit = (0 until tree.length()).map { tree.getJSONObject(it) }.single { it.getString("uuid") == fitService }
        // A characteristic with all three properties lists them in the order READ, WRITE, NOTIFY.
        assertEquals("[\"READ\",\"WRITE\",\"NOTIFY\"]", fit.getJSONArray("characteristics").getJSONObject(0).getJSONArray("properties").toString())
        assertEquals(200, page.json("onBatteryLevel").single().getInt("level"))
        val battery = events.indexOfFirst { it.first == "onBatteryLevel" }
        val cccd = events.indexOfFirst { it.first == "onBleLog" && it.second.contains("CCCD 000002ff") }
        // The battery event must precede the log of the CCCD write to fitChar. The range check
        // also fails when either event is missing: a battery index of -1 falls outside it, and a
        // cccd index of -1 leaves it empty.
        assertTrue(battery in 0 until cccd)
        // After connect(), the last bytes written are the enable value sent to fitChar's CCCD,
        // since fitChar is the only notifying characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun malformedMacAndDisconnectReportDisconnected() {
        grantAndEnable()
        // An address that cannot be parsed must end in a disconnected state with an error field,
        // not an exception.
        page.bridge.connect("zz")
        val failed = page.json("onBleState").last()
        assertEquals("disconnected", failed.getString("state"))
        assertTrue(failed.has("error"))

        val gatt = connect()
        page.bridge.disconnect()
        assertEquals("disconnected", page.json("onBleState").last().getString("state"))
        // Disconnecting must also close the GATT object, not just report the state.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun writeVibrateReadAndNotify() {
        val gatt = connect()
        page.bridge.readChar(fitService, fitChar.toString())
        val read = page.json("onBleData").last()
        assertEquals("read", read.getString("source"))
        assertEquals("01 02", read.getString("hex"))

        // Colons, spaces and mixed case are all accepted, and the input parses to three bytes.
        page.bridge.writeHex(fitService, fitChar.toString(), "0a:1B ff", true)
        page.events()
        assertArrayEquals(byteArrayOf(0x0A, 0x1B, 0xFF.toByte()), shadowOf(gatt).latestWrittenBytes)

        // vibrate(5) is expected to write the single byte 2, so the argument is mapped to a level
        // rather than written as given.
        page.bridge.vibrate(5)
        page.events()
        assertArrayEquals(byteArrayOf(2), shadowOf(gatt).latestWrittenBytes)

        val chr = gatt.getService(BleManager.UUID_FITCLOUD_SERVICE).getCharacteristic(fitChar)
        // A notification is simulated by calling the connection's own callback with new bytes, and
        // the page must see it tagged notify.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, chr, byteArrayOf(0x0A, 0xFF.toByte()))
        val notified = page.json("onBleData").last()
        assertEquals("notify", notified.getString("source"))
        assertEquals("0A FF", notified.getString("hex"))

        page.bridge.setNotify(fitService, fitChar.toString(), false)
        page.events()
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun badWritesOnlyLog() {
        // With no connection, a write only logs and sends nothing.
        page.bridge.writeHex(fitService, fitChar.toString(), "01", true)
        assertEquals(listOf("No hay conexión BLE activa"), page.logs("BLE"))

        val gatt = connect()
        // The reference to the last written array is kept so the final identity check proves that
        // nothing was written after connect().
        val before = shadowOf(gatt).latestWrittenBytes
        // An empty string and an odd count of hex digits are both refused before any write, each
        // with the same TX log line.
        page.bridge.writeHex(fitService, fitChar.toString(), "", true)
        page.bridge.writeHex(fitService, fitChar.toString(), "ABC", true)
        // A UUID that the service does not have must produce a GATT log entry instead of a write.
        page.bridge.writeHex(fitService, "00009999-0000-1000-8000-00805f9b34fb", "01", true)
        page.events()
        assertEquals(listOf("Trama HEX vacía o inválida", "Trama HEX vacía o inválida"), page.logs("TX"))
        assertTrue(page.logs("GATT").any { it.startsWith("Característica no encontrada") })
        assertTrue(before === shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun lostCallbackFreesQueueAfterTimeoutAndRefusedOpAtOnce() {
        val gatt = connect()
        // No value: the stack accepts the read and never calls back.
        page.bridge.readChar(fitService, silentChar.toString())
        // This write queues behind the read that never gets an answer.
        page.bridge.writeHex(fitService, fitChar.toString(), "11", true)
        page.events()
        // The last write is still the CCCD enable from connect(), which shows the queued write has
        // not gone out yet.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        // Advancing the main looper clock by three seconds lets the GATT timeout fire and free the
        // queue, after which the waiting write goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(page.logs("BLE").any { it.startsWith("Timeout en operación GATT") })
        assertArrayEquals(byteArrayOf(0x11), shadowOf(gatt).latestWrittenBytes)

        // Not readable: the stack refuses the read, and the write behind it runs without waiting.
        page.bridge.readChar(fitService, writeOnlyChar.toString())
        page.bridge.writeHex(fitService, fitChar.toString(), "22", true)
        page.events()
        // Because the refused read frees the queue at once, 0x22 is written without any clock
        // advance.
        assertArrayEquals(byteArrayOf(0x22), shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun destroyStopsScanAndClosesGatt() {
        val gatt = connect()
        page.bridge.startScan()
        // Destroying the activity through its controller must close the GATT and also stop the
        // scan started just before.
        page.controller.destroy()
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }
}
