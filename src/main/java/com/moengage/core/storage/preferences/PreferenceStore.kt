/*
 * A thin typed wrapper over one private SharedPreferences file. Each write opens its own editor
 * and uses apply, so the new value is visible in memory at once while the disk write finishes
 * asynchronously.
 */
package com.moengage.core.storage.preferences

import android.content.Context
import android.content.SharedPreferences
import com.moengage.core.SdkConfig

class PreferenceStore(private val context: Context, sdkConfig: SdkConfig) {

    /**
     * The file name is fixed, so every instance reads and writes the same preferences whatever
     * config it was built with.
     */
    val preferences: SharedPreferences = context.getSharedPreferences("pref_moe", Context.MODE_PRIVATE)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * Returns defaultValue when the key is absent; per SharedPreferences, a key stored under
     * another type throws ClassCastException.
     */
    fun getString(key: String, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    /**
     * Removing a missing key does nothing.
     */
    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
