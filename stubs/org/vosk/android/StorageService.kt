// Stands in for vosk-android's StorageService: it copies a model folder out of the app's assets.
package org.vosk.android

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import org.vosk.Model

object StorageService {
	/**
	 * Copies every time, unlike vosk-android's, which skips the copy when the target's uuid file
	 * matches the asset's.
	 */
	fun unpack(context: Context, sourcePath: String, targetPath: String, onComplete: (Model) -> Unit, onError: (IOException) -> Unit) {
		val main = Handler(Looper.getMainLooper())
		thread {
			try {
				val target = File(context.getExternalFilesDir(null), targetPath)
				copy(context.assets, sourcePath, target)
				val model = Model(target.path)
				main.post { onComplete(model) }
			} catch (e: IOException) {
				main.post { onError(e) }
			}
		}
	}

	private fun copy(assets: AssetManager, path: String, target: File) {
		val names = assets.list(path)!!
		if (names.isEmpty()) return assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
		target.mkdirs()
		for (name in names) copy(assets, "$path/$name", File(target, name))
	}
}
