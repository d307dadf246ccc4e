// Stands in for Vosk's model and recognizer. Knowing no words, it tells each voiced stretch of
// 16-bit little-endian mono PCM by its length, as "480ms".
package org.vosk

import java.io.File
import java.io.IOException
import org.json.JSONObject

class Model(path: String) {
	init {
		if (File(path).list().isNullOrEmpty()) throw IOException("No model at $path")
	}
}

class Recognizer(model: Model?, sampleRate: Float) : AutoCloseable {
	init {
		if (model == null) throw IOException("No model")
	}

	private val frame = (sampleRate / 100).toInt() // 10 ms
	private var sum = 0.0
	private var samples = 0
	private var voiced = 0 // frames
	private var quiet = 0 // frames since the last voiced one

	var result = ""
		private set
	val partialResult get() = JSONObject().put("partial", text(voiced + quiet)).toString()
	val finalResult get() = JSONObject().put("text", if (voiced < 10) "" else text(voiced)).toString().also { voiced = 0 }

	fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
		var finished = false
		for (i in 0 until len - 1 step 2) {
			val sample = (data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)
			sum += sample.toDouble() * sample
			if (++samples < frame) continue
			if (sum / samples > 500 * 500) {
				voiced++
				quiet = 0
			} else if (voiced > 0 && ++quiet == 30) {
				if (voiced >= 10) {
					result = JSONObject().put("text", text(voiced)).toString()
					finished = true
				}
				voiced = 0
			}
			sum = 0.0
			samples = 0
		}
		return finished
	}

	/**
	 * Frees nothing, unlike Vosk's, which frees its native recognizer.
	 */
	override fun close() {}

	private fun text(frames: Int) = if (voiced == 0) "" else "${frames * 10}ms"
}
