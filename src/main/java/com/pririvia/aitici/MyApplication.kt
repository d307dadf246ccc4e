/*
 * Installs MultiDex when the base context is attached, then starts Bugly crash reporting in
 * onCreate.
 */
package com.pririvia.aitici

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.tencent.bugly.crashreport.CrashReport

class MyApplication : MultiDexApplication() {
	override fun onCreate() {
		super.onCreate()
		CrashReport.initCrashReport(this,"YOUR_BUGLY_APP_ID",false);
	}

	override fun attachBaseContext(base: Context?) {
		super.attachBaseContext(base)
		MultiDex.install(this)
	}

	fun isDebugMode(context: Context):Boolean {
		try {
			// The check is true only when the app's manifest marks it debuggable.
			return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
		}catch (ex:Exception) {
			ex.printStackTrace();
		}
		return false
	}
}
