/*
 * Reads boolean flags from the app's private preferences file, which is named after the package; a
 * missing key reads as false.
 */
package com.obrolia.customnotification.prefs

import android.content.Context
import android.content.SharedPreferences

class Prefs private constructor(private val prefs: SharedPreferences) {

  companion object {
    fun getInstance(context: Context) =
      Prefs(context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE))
  }

  fun getBoolean(key: String) = prefs.getBoolean(key, false)
}
