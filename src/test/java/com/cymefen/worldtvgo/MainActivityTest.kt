/*
 * Tests MainActivity under Robolectric by acting as its Dart side. DartSide sets the activity up
 * and then finds the handlers it registered on the engine's messenger, looking each one up by
 * channel name. call drives the "worldtvgo/platform" method handler and reports its answer. listen
 * and cancel drive the "worldtvgo/sensors" stream handler, and every event it sends lands in
 * readings. battery, addSensor and reading fake the device, and StartExample prints the answers
 * where MainActivityTest asserts them.
 */
package com.cymefen.worldtvgo

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.Sensor.*
import android.hardware.SensorManager
import android.os.BatteryManager
import android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

// MainActivity started from the manifest, with the device and the Dart side around it.
@RunWith(RobolectricTestRunner::class)
abstract class DartSide {
    /**
     * setup() creates and resumes the activity, so configureFlutterEngine has registered both
     * channels before the fields below read the engine; they depend on this field order.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    val sensors = activity.getSystemService(SensorManager::class.java)!!
    val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
    val readings = mutableListOf<Any?>()
    /**
     * The lookup runs on every use, so it returns whatever handler is registered under that name
     * at the time of the call.
     */
    private val stream get() = handlers["worldtvgo/sensors"] as EventChannel.StreamHandler

    fun call(method: String, args: Any? = null): Any? {
        // Stays null when the handler answers success(null) or answers nothing before onMethodCall
        // returns, so these two outcomes look the same here.
        var answer: Any? = null
        (handlers["worldtvgo/platform"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                // A plain string lets tests tell notImplemented apart from success(null).
                override fun notImplemented() { answer = "not implemented" }
            })
        return answer
    }

    /**
     * Events are appended in the order they are sent, which the list comparisons below rely on.
     */
    fun listen() = stream.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) { readings += event }
    })

    fun cancel() = stream.onCancel(null)

    /**
     * Sending it as sticky keeps the last intent available to a later lookup, which moves
     * batteryTemp from -1 to 321 in the test.
     */
    fun battery(temperature: Int) = activity.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature))

    fun addSensor(type: Int, name: String, max: Float): Sensor = ShadowSensor.newInstance(type).also {
        shadowOf(it).setName(name)
        shadowOf(it).setMaximumRange(max)
        // Every fake sensor gets this vendor, which listSensors must report.
        ReflectionHelpers.setField(it, "mVendor", "Acme")
        shadowOf(sensors).addSensor(it)
    }

    fun reading(sensor: Sensor, vararg v: Float) = SensorEventBuilder.newBuilder(sensor, v).build()
}

class MainActivityTest : DartSide() {
    @Test
    fun startsWithTheManifestsThemesAndRegistersBothChannels() {
        val info = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        assertEquals(R.style.LaunchTheme, info.themeResource)
        assertEquals(R.style.NormalTheme, info.metaData.getInt("io.flutter.embedding.android.NormalTheme"))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals(setOf("worldtvgo/platform", "worldtvgo/sensors"), handlers.keys)
    }

    @Test
    fun batteryTempReadsTheStickyBroadcastOrAnswersMinusOne() {
        assertEquals(-1, call("batteryTemp"))
        battery(321)
        assertEquals(321, call("batteryTemp"))
    }

    @Test
    fun setBrightnessClampsOrHandsAMissingValueBackToTheSystem() {
        // The pairs run in order on the same window: 0.0 is raised to 0.01, 1.5 is cut to 1, and a
        // missing value hands control back to the system.
        for ((value, brightness) in listOf(0.0 to 0.01f, 1.5 to 1f, null to BRIGHTNESS_OVERRIDE_NONE)) {
            assertEquals(null, call("setBrightness", mapOf("value" to value)))
            assertEquals(brightness, activity.window.attributes.screenBrightness)
        }
    }

    @Test
    fun listSensorsListsEverySensorOfTheDevice() {
        val types = listOf(TYPE_LIGHT, TYPE_PRESSURE)
        types.forEach { addSensor(it, "s$it", 1f) }
        // Both the sensor order and the map keys must match exactly.
        assertEquals(types.map { mapOf("name" to "s$it", "vendor" to "Acme", "type" to it) }, call("listSensors"))
    }

    @Test
    fun anOtherMethodIsNotImplemented() = assertEquals("not implemented", call("vibrate"))

    @Test
    fun listenRegistersTheListenedTypesThatTheDeviceHasAndDropsOtherReadings() {
        val kinds = mapOf(TYPE_ACCELEROMETER to "accel", TYPE_GYROSCOPE to "gyro", TYPE_LIGHT to "light",
                          TYPE_PROXIMITY to "proximity", TYPE_GRAVITY to "gravity")
        // The device also has a pressure sensor, which is not one of the listened kinds.
        val device = (kinds.keys + TYPE_PRESSURE).map { addSensor(it, "s$it", 5f) }
        listen()
        // The expected list is true for every kind and false for pressure.
        assertEquals(device.map { it.type != TYPE_PRESSURE }, device.map { shadowOf(sensors).hasListener(activity, it) })
        device.forEach { activity.onSensorChanged(reading(it, 1f, 2.5f)) }
        // Floats 1 and 2.5 are exact in binary and arrive as the doubles 1.0 and 2.5; the pressure
        // reading adds nothing.
        assertEquals(kinds.values.map { mapOf("kind" to it, "v" to listOf(1.0, 2.5), "max" to 5.0) }, readings)
    }

    @Test
    fun cancelAndDestroyUnregisterTheListener() {
        val accel = addSensor(TYPE_ACCELEROMETER, "Accelerometer", 1f)
        listen()
        cancel()
        assertFalse(shadowOf(sensors).hasListener(activity))
        activity.onSensorChanged(reading(accel, 1f))
        // Even a direct onSensorChanged after cancel sends no event.
        assertEquals(emptyList<Any>(), readings)
        listen()
        // Destroying the activity while it is listening must also remove the listener.
        controller.destroy()
        assertFalse(shadowOf(sensors).hasListener(activity))
    }
}

// The start (mvn -q test -Dtest=StartExample): prints what MainActivity answers.
class StartExample : DartSide() {
    @Test
    fun start() {
        battery(315)
        val accel = addSensor(TYPE_ACCELEROMETER, "Accelerometer", 39.2f)
        val light = addSensor(TYPE_LIGHT, "Ambient light", 10000f)
        println("batteryTemp -> ${call("batteryTemp")}")
        println("setBrightness {value: 0.4} -> ${call("setBrightness", mapOf("value" to 0.4))}")
        println("listSensors -> ${call("listSensors")}")
        listen()
        activity.onSensorChanged(reading(accel, 0.2f, 9.8f, 0.1f))
        activity.onSensorChanged(reading(light, 320f))
        cancel()
        readings.forEach { println("worldtvgo/sensors -> $it") }
    }
}
