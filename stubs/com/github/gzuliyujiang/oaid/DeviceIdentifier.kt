// Stands in for the OAID library; a kept random ID stands in for the device's OAID service.
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.UUID

interface IGetter {
	fun onOAIDGetComplete(result: String)
	fun onOAIDGetError(error: Exception)
}

object DeviceIdentifier {
	private lateinit var application: Application

	fun register(application: Application) {
		this.application = application
	}

	fun getIMEI(context: Context) =
		runCatching { context.getSystemService(TelephonyManager::class.java)?.imei }.getOrNull() ?: ""

	fun getAndroidID(context: Context): String =
		Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

	fun getPseudoID() = UUID.nameUUIDFromBytes("${Build.BRAND}${Build.DEVICE}${Build.MODEL}".toByteArray()).toString()

	fun getGUID(context: Context) = kept("guid")

	internal fun kept(key: String): String {
		val preferences = application.getSharedPreferences("device_identifier", Context.MODE_PRIVATE)
		return preferences.getString(key, null) ?: UUID.randomUUID().toString().also { preferences.edit().putString(key, it).apply() }
	}
}

object DeviceID {
	/**
	 * This stub always calls onOAIDGetComplete and never onOAIDGetError, while the library reports
	 * an error when the device offers no OAID service.
	 */
	fun getOAID(context: Context, getter: IGetter) = getter.onOAIDGetComplete(DeviceIdentifier.kept("oaid"))
}
