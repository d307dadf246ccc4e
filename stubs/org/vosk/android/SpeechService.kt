// Stands in for vosk-android's SpeechService and its listener, on the stand-in Recognizer.
package org.vosk.android

import android.media.AudioFormat.CHANNEL_IN_MONO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioRecord
import android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.concurrent.thread
import org.vosk.Recognizer

interface RecognitionListener {
	fun onPartialResult(hypothesis: String?)
	fun onResult(hypothesis: String?)
	fun onFinalResult(hypothesis: String?)
	fun onError(exception: Exception?)
	fun onTimeout()
}

class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {
	private val size = sampleRate.toInt() / 5 // 100 ms
	private val recorder = AudioRecord(VOICE_RECOGNITION, sampleRate.toInt(), CHANNEL_IN_MONO, ENCODING_PCM_16BIT, size)
	private val main = Handler(Looper.getMainLooper())
	private var reader: Thread? = null
	@Volatile private var listening = false
	@Volatile private var paused = false

	/**
	 * Returns nothing, where vosk-android's returns false if it is already listening and true once
	 * started.
	 */
	fun startListening(listener: RecognitionListener) {
		if (reader != null) return
		listening = true
		recorder.startRecording()
		reader = thread {
			val buffer = ByteArray(size)
			while (listening) {
				val read = recorder.read(buffer, 0, size)
				if (read < 0) {
					main.post { listener.onError(IOException("Read failed: $read")) }
					return@thread
				}
				if (paused) continue
				if (recognizer.acceptWaveForm(buffer, read)) {
					val result = recognizer.result
					main.post { listener.onResult(result) }
				} else {
					val partial = recognizer.partialResult
					main.post { listener.onPartialResult(partial) }
				}
			}
			main.post { listener.onFinalResult(recognizer.finalResult) }
		}
	}

	fun setPause(paused: Boolean) {
		this.paused = paused
	}

	fun stop() {
		listening = false
		reader?.join()
		reader = null
		recorder.stop()
	}

	fun shutdown() {
		stop()
		recorder.release()
	}
}
