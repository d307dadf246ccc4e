/*
 * Robolectric tests that act as the Dart side of MainActivity's method channel: Dart starts the
 * activity on first use, hands each call straight to its registered handler and reads back what
 * the activity pushes into received. Results from background threads arrive only after settle has
 * slept in real time and then run the main looper's posted tasks, so most calls are followed by a
 * wait. microphone feeds AudioRecord reads from a buffer that audio fills with synthetic 16 kHz
 * PCM.
 */
package com.pririvia.aitici

import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.tencent.bugly.crashreport.CrashReport
import io.flutter.plugin.common.MethodCall
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Dart() {
	private val app get() = RuntimeEnvironment.getApplication() as MyApplication

	private fun speech(type: String) = received.map { it.arguments }.filter { it is Map<*, *> && it["type"] == type }

	private fun loadModel() {
		call("initVoskModel")
		settle(300)
	}

	@Test
	fun appStartsWithBuglyAndTellsDebugMode() {
		assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID())
		assertEquals(false, app.isDebugMode(app))
		app.applicationInfo.flags = FLAG_DEBUGGABLE
		assertEquals(true, app.isDebugMode(app))
	}

	@Test
	fun androidVersionAndSdcardPath() {
		assertEquals(Build.VERSION.SDK_INT, call("androidVersion"))
		assertEquals(Environment.getExternalStorageDirectory().path, call("sdcardPath"))
	}

	@Test
	fun getDeviceIdentityReportsAfterOneSecondAndPushesAKnownOaid() {
		Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
		shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("8600")
		// The reply is empty at once and the identity is pushed later, so 1100 ms covers the
		// one-second wait.
		assertEquals("", call("getDeviceIdentity", true))
		settle(1100)
		val identity = received.single { it.method == "deviceIdentityResult" }.arguments as Map<*, *>
		assertEquals(setOf("deviceError"), identity.filterValues { it == "" }.keys)
		assertEquals(listOf("8600", "a1b2"), listOf("imei", "androidID").map { identity[it] })
		// With false, the identity already pushed is pushed again at once, and once more after the
		// delay.
		assertEquals("", call("getDeviceIdentity", false))
		assertEquals(listOf(identity, identity), received.map { it.arguments })
		settle(1100)
		assertEquals(listOf(identity, identity, identity), received.map { it.arguments })
	}

	@Test
	fun initVoskModelFailsWhereAFileStandsThenUnpacksOnce() {
		val target = File(app.getExternalFilesDir(null), "model")
		// A plain file where the model folder belongs makes unpacking fail, so the first push is
		// false.
		target.writeText("")
		loadModel()
		target.delete()
		loadModel()
		// This call has no wait after it, yet the test expects true to be pushed again.
		call("initVoskModel")
		assertEquals(listOf(false, true, true), received.map { it.arguments })
	}

	@Test
	fun recognizeAudioByVoskJoinsSegmentsButNoClick() {
		// The segments are 20 ms tone, 400 silence, 500 tone, 400 silence and 300 tone. The
		// 2-frame click falls below the stub's 10-frame minimum. The 500 ms ends after 300 ms of
		// silence, and the last 300 ms comes from the final result.
		val file = File.createTempFile("speech", ".pcm").apply { writeBytes(audio(20, 400, 500, 400, 300)) }
		assertEquals("", call("recognizeAudioByVosk", file.path))
		loadModel()
		assertEquals("500ms300ms", call("recognizeAudioByVosk", file.path))
		assertEquals("", call("recognizeAudioByVosk", "$file.gone"))
		assertEquals("", call("recognizeAudioByVosk", ""))
	}

	@Test
	fun speechListeningReportsPausesAndStops() {
		assertEquals(false, call("startSpeechListening"))
		loadModel()
		microphone(audio(500, 400))
		assertEquals(true, call("startSpeechListening"))
		settle(1500)
		assertEquals(true, speech("onPartialResult").isNotEmpty())
		assertEquals(listOf(mapOf("type" to "onResult", "hypothesis" to "500ms")), speech("onResult"))
		call("stupSpeechStartOrPause", true)
		// While paused, the stub still reads the microphone, so this tone is used up without
		// reaching the recognizer.
		microphone(audio(300, 400))
		settle(1300)
		assertEquals(1, speech("onResult").size)
		call("stupSpeechStartOrPause", false)
		microphone(audio(300, 400))
		settle(1300)
		assertEquals(2, speech("onResult").size)
		assertEquals(true, call("stopSpeechListening"))
		settle(100)
		assertEquals(1, speech("onFinalResult").size)
	}
}

/** The README's start. */
@RunWith(RobolectricTestRunner::class)
class Start : Dart() {
	@Test
	fun start() {
		System.getProperty("mic")?.let { microphone(File(it).readBytes()) }
		for (call in System.getProperty("calls", "").split(";")) {
			// For "m=x", x is the argument, and with no "=" the argument is null. "true" and
			// "false" become booleans, and any other text stays a string.
			val argument = call.substringAfter("=", "").takeIf { "=" in call }
			val seen = received.size
			println("$call -> ${call(call.substringBefore("="), argument?.toBooleanStrictOrNull() ?: argument)}")
			settle(1500)
			received.drop(seen).forEach { println("  to Dart: $it") }
		}
	}
}

/** Plays the Dart end of MainActivity's channel. */
open class Dart {
	private val messenger by lazy { Robolectric.setupActivity(MainActivity::class.java).flutterEngine!!.dartExecutor.binaryMessenger }
	val received get() = messenger.received

	fun call(method: String, arguments: Any? = null): Any? {
		var reply: Any? = null
		// The reply is caught only if the handler answers before it returns; a later answer is
		// lost and call returns null.
		messenger.handlers["com.pririvia.aitici/main"]!!.onMethodCall(MethodCall(method, arguments)) { reply = it }
		return reply
	}

	/**
	 * Sleeping first lets worker threads run and post. idleFor then moves the paused main looper's
	 * clock by the same span and runs what they posted.
	 */
	fun settle(ms: Long) {
		Thread.sleep(ms)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
	}
}

fun microphone(audio: ByteArray) {
	var at = 0
	ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
		override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
			// At 16 samples of 2 bytes there are 32 bytes per ms, so each read takes as long as
			// the audio it returns, and zeros follow the buffer's end.
			Thread.sleep(size / 32L) // a device's pace, then silence
			for (i in 0 until size) data[offset + i] = audio.getOrElse(at++) { 0 }
			return size
		}
	})
}

// 440 Hz tone and silence by turns, ms long each
fun audio(vararg ms: Int) = ByteArrayOutputStream().apply {
	ms.forEachIndexed { i, length ->
		repeat(length * 16) {
			// 0.1728 is 2π·440/16000, one 440 Hz step at 16 samples per ms. Lengths at even
			// positions are tone, those at odd positions silence.
			val sample = if (i % 2 == 0) (8000 * sin(it * 0.1728)).toInt() else 0
			write(sample)
			write(sample shr 8)
		}
	}
}.toByteArray()
