/*
 * Bridges a Flutter UI to native Android features over one method channel: device identifiers,
 * storage path and SDK level, and offline speech recognition with Vosk. Calls arrive in the
 * handler set in onCreate, and quick answers go back through result. Slow work replies at once and
 * later calls into Dart with deviceIdentityResult, initVoskModelResult or speechResultUpload.
 * initVoskModel must succeed before live listening or file recognition can work. The speech
 * service is created once and reused, and its RecognitionListener callbacks forward recognized
 * text to Dart.
 */
package com.pririvia.aitici

import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IGetter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.IOException
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

class MainActivity : FlutterActivity(), RecognitionListener {
	/**
	 * The Dart side must open a MethodChannel with this same name to reach this handler.
	 */
	private val CHANNEL = "com.pririvia.aitici/main"
	private lateinit var channel: MethodChannel

	/**
	 * These start empty and are filled by the delayed lookup; sendDeviceResult sends whatever they
	 * hold at that moment.
	 */
	var imei = ""
	var androidID = ""
	var pseudoID = ""
	var guid = ""
	var oaid = ""
	var deviceError = ""

	var voskModel: Model? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// flutterEngine is read after super.onCreate, which sets up the engine this channel is
		// bound to.
		channel = MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, CHANNEL)
		channel.setMethodCallHandler { call:MethodCall,result:MethodChannel.Result ->
			if (call.method == "getDeviceIdentity") {
				try {
					// Unless the argument is exactly true, identifiers cached from an earlier
					// lookup are resent at once. A fresh lookup follows in every case, so Dart can
					// receive deviceIdentityResult twice.
					if (call.arguments != true) {
						if (oaid.isNotEmpty()) {
							sendDeviceResult()
						}
					}
					// The call itself returns an empty string; the identifiers arrive later
					// through deviceIdentityResult.
					result.success("")
					DeviceIdentifier.register(application)
					val handler= Handler(Looper.getMainLooper())
					// Runs on the main thread 1000 ms after register.
					handler.postDelayed(object: Runnable {
						override fun run() {
							try {
								imei = DeviceIdentifier.getIMEI(this@MainActivity)
								androidID = DeviceIdentifier.getAndroidID(this@MainActivity)
								pseudoID = DeviceIdentifier.getPseudoID()
								guid = DeviceIdentifier.getGUID(this@MainActivity)
								// The OAID arrives asynchronously, and either callback sends the
								// full map, with the OAID or with the error text.
								DeviceID.getOAID(this@MainActivity, object : IGetter {
									override fun onOAIDGetComplete(result: String) {
										oaid = result
										sendDeviceResult()
									}

									override fun onOAIDGetError(error: Exception) {
										deviceError = error.toString()
										sendDeviceResult()
									}
								})
							} catch (ex: Exception) {
								ex.printStackTrace()
								deviceError = ex.toString()
								sendDeviceResult()
							}
						}
					},1000)
				}catch (e:Exception) {
					e.printStackTrace()
					deviceError = e.toString()
					sendDeviceResult()
				}
			}else if(call.method=="sdcardPath") {
				result.success(Environment.getExternalStorageDirectory().path)
			}else if(call.method=="androidVersion") {
				result.success(Build.VERSION.SDK_INT)
			}else if(call.method=="initVoskModel") {
				// An already loaded model is reported as ready without unpacking it again.
				if (voskModel!=null) {
					result.success("")
					channel.invokeMethod("initVoskModelResult",true)
					return@setMethodCallHandler
				}
				// The model folder from the app's assets is unpacked to "model" and loaded in the
				// background, and the callbacks report the outcome.
				StorageService.unpack(this@MainActivity,"vosk-model-small-cn-0.22","model",{ model: Model? ->
					if (model!=null) {
						voskModel=model
						channel.invokeMethod("initVoskModelResult",true)
					}
				},{ex:IOException->
					channel.invokeMethod("initVoskModelResult",false)
					ex.printStackTrace()
				})
				// This reply comes before unpacking ends; success or failure arrives through
				// initVoskModelResult.
				result.success("")
			}else if(call.method=="startSpeechListening") {
				if (voskModel==null) {
					result.success(false)
					return@setMethodCallHandler
				}
				try {
					if (speechService!=null) {
						speechService!!.startListening(this@MainActivity)
					}else{
						// The same 16000 Hz rate is given to the recognizer and the service.
						val recognizer= Recognizer(voskModel,16000.0f)
						speechService = SpeechService(recognizer,16000.0f)
						speechService!!.startListening(this@MainActivity)
					}
					result.success(true)
				}catch (ex:IOException) {
					ex.printStackTrace()
					result.success(false)
				}
			}else if(call.method=="stupSpeechStartOrPause")
			{
				if (speechService!=null) {
					// An argument of true pauses recognition; any other value resumes it.
					speechService!!.setPause(call.arguments == true)
				}
				result.success(true)
			}else if(call.method=="stopSpeechListening") {
				if (speechService!=null) {
					// The service object is kept, so the next startSpeechListening reuses it.
					speechService!!.stop()
				}
				result.success(true)
			}else if(call.method=="recognizeAudioByVosk") {
				// A non-string or empty path returns an empty string without touching the model.
				val audioFilePath = if(call.arguments is String)call.arguments.toString() else ""
				if (audioFilePath.isEmpty()) {
					result.success("")
					return@setMethodCallHandler
				}
				try {
					// A new recognizer is made for each file and closed by use. The file's bytes
					// are fed as they are, so they are taken as audio at 16000 Hz.
					result.success(Recognizer(voskModel,16000.0f).use { recognizer ->
						BufferedInputStream(FileInputStream(audioFilePath)).use { inputStream ->
							// Reads 40960 bytes per chunk. Text is kept from each segment that acceptWaveForm
							// reports finished and from the final result, joined without separators.
							val buffer = ByteArray(4096*10)
							val sb=StringBuilder()
							while (true) {
								// For example, a 100000-byte file is read as 40960, 40960 and
								// 18080 bytes, and then read returns -1.
								val nread = inputStream.read(buffer)
								if (nread < 0) break
								if (recognizer.acceptWaveForm(buffer,nread)) {
									val text = JSONObject(recognizer.result).getString("text")
									if (text.isNotEmpty()) {
										sb.append(text)
									}
								}
							}
							// The final result is appended even when its text is empty.
							sb.append(JSONObject(recognizer.finalResult).getString("text"))
							sb.toString()
						}
					})
				}catch (ex:IOException) {
					ex.printStackTrace()
					result.success("")
				}
			}
		}
	}

	fun sendDeviceResult()
	{
		val brand = Build.BRAND//品牌
		val manufacturer = Build.MANUFACTURER//制造商
		val model = Build.MODEL//型号
		// Brand, manufacturer and model are read fresh on each call, and all nine keys are always
		// present.
		channel.invokeMethod("deviceIdentityResult",mapOf(
			"imei" to imei
			,"androidID" to androidID
			,"pseudoID" to pseudoID
			,"guid" to guid
			,"oaid" to oaid
			,"deviceError" to deviceError
			,"brand" to brand
			,"manufacturer" to manufacturer
			,"model" to model
		))
	}

	private var speechService: SpeechService? = null
	/**
	 * Partial and segment results share this value, so text equal to the last one sent is not sent
	 * again. For example, a partial "ab" followed by a result "ab" sends only the partial.
	 */
	var lastHypothesis = ""

	override fun onDestroy() {
		// This releases the recognizer's audio work when the activity ends.
		speechService?.shutdown()
		super.onDestroy()
	}

	override fun onPartialResult(hypothesis: String?) {
		if (hypothesis==null) return
		try {
			val jObject = JSONObject(hypothesis)
			if (!jObject.has("partial")) return
			val text = jObject.getString("partial")
			if (lastHypothesis!=text) {
				lastHypothesis=text
				uploadSpeechResult("onPartialResult",text)
			}
		}catch (ex:Exception) {
			ex.printStackTrace()
		}
	}

	override fun onResult(hypothesis: String?) {
		if (hypothesis==null) return
		try {
			val jObject = JSONObject(hypothesis)
			if (!jObject.has("text")) return
			val text = jObject.getString("text")
			if (lastHypothesis!=text) {
				lastHypothesis=text
				uploadSpeechResult("onResult",text)
			}
		}catch (ex:Exception) {
			ex.printStackTrace()
		}
	}

	override fun onFinalResult(hypothesis: String?) {
		// A null hypothesis is parsed as an empty object, so the text becomes an empty string.
		uploadSpeechResult("onFinalResult",JSONObject(hypothesis?:"{}").optString("text"))
	}

	override fun onError(exception: Exception?) {
		// Errors and timeouts send only their type, with an empty hypothesis.
		uploadSpeechResult("onError")
	}

	override fun onTimeout() {
		uploadSpeechResult("onTimeout")
	}

	/**
	 * Every speech event goes to one Dart method and is told apart by type.
	 */
	fun uploadSpeechResult(type:String,result:String="") {
		channel.invokeMethod("speechResultUpload",mapOf("type" to type,"hypothesis" to result))
	}
}
