/*
 * Bridges Android hardware to Flutter over two platform channels. Listening on the sensors channel
 * stores the event sink and registers this activity for six sensor types; each reading is then
 * sent as a map of kind, values and maximum range. Cancelling unregisters the listener and clears
 * the sink. The platform channel answers one-shot calls for battery temperature, window brightness
 * and the device's sensor list.
 */
package com.cymefen.worldtvgo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity(), SensorEventListener {

    private var sensorManager: SensorManager? = null
    private val listenedTypes = listOf(
        Sensor.TYPE_ACCELEROMETER,
        Sensor.TYPE_GYROSCOPE,
        Sensor.TYPE_LIGHT,
        Sensor.TYPE_PROXIMITY,
        Sensor.TYPE_GRAVITY,
        Sensor.TYPE_MAGNETIC_FIELD
    )
    /**
     * Set while Dart listens and null otherwise; sensor callbacks drop readings whenever it is
     * null.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // ── Sensor stream (EventChannel) ──────────────────────────────────
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "worldtvgo/sensors")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink) {
                    // The sink is stored before registering, so readings that arrive right after
                    // registration are not dropped.
                    eventSink = sink
                    registerSensors()
                }
                override fun onCancel(args: Any?) {
                    unregisterSensors()
                    eventSink = null
                }
            })

        // ── Platform utilities (MethodChannel) ───────────────────────────
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "worldtvgo/platform")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "batteryTemp" -> {
                        // A null receiver registers nothing and just returns the last sticky
                        // battery broadcast, or null if there is none; both that and a missing
                        // extra yield -1.
                        val intent = registerReceiver(
                            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                        )
                        val temp = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
                        result.success(temp)   // °C × 10, so 320 = 32.0 °C
                    }
                    "setBrightness" -> {
                        // A missing argument becomes -1.0, which hands brightness back to the
                        // system setting.
                        val value = call.argument<Double>("value") ?: -1.0
                        val lp = window.attributes
                        lp.screenBrightness = if (value < 0.0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                                              else value.toFloat().coerceIn(0.01f, 1.0f)
                        window.attributes = lp
                        result.success(null)
                    }
                    "listSensors" -> {
                        // Lists every sensor on the device, not only the six that are streamed; if
                        // the manager is null the result is an empty list.
                        val all = sensorManager?.getSensorList(Sensor.TYPE_ALL)?.map { s ->
                            mapOf(
                                "name"   to s.name,
                                "vendor" to s.vendor,
                                "type"   to s.type
                            )
                        } ?: emptyList<Map<String, Any?>>()
                        result.success(all)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun registerSensors() {
        val mgr = sensorManager ?: return
        for (type in listenedTypes) {
            // Types the device lacks return null and are skipped.
            mgr.getDefaultSensor(type)?.let {
                mgr.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    private fun unregisterSensors() {
        // Removes this listener from every sensor it was registered for.
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val sink = eventSink ?: return
        // Any type outside the six handled here is ignored.
        val kind = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER    -> "accel"
            Sensor.TYPE_GYROSCOPE        -> "gyro"
            Sensor.TYPE_LIGHT            -> "light"
            Sensor.TYPE_PROXIMITY        -> "proximity"
            Sensor.TYPE_GRAVITY          -> "gravity"
            Sensor.TYPE_MAGNETIC_FIELD   -> "magnet"
            else -> return
        }
        val max = event.sensor.maximumRange.toDouble()
        val v = event.values.map { it.toDouble() }
        // Flutter channel calls must run on the main thread, so delivery is posted there.
        runOnUiThread {
            sink.success(mapOf("kind" to kind, "v" to v, "max" to max))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroy() {
        // Stops sensor callbacks even if Dart never cancelled the stream.
        unregisterSensors()
        super.onDestroy()
    }
}
