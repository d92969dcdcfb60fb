/*
 * Keeps the signed-in session, reminder settings, display choices and recent standalone plan
 * tokens in key-value preferences, encrypted when the device allows it. Each property reads and
 * writes its own key directly. Setters use apply, so a later read sees the new value at once while
 * the disk write happens asynchronously. clearAuth removes only the session keys, leaving
 * reminders, display settings and standalone tokens in place.
 */
package ir.velmenia.client.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ClientSessionStore @Inject constructor(
    @ApplicationContext context: Context
) {
    // Falls back to plain preferences when encrypted storage can't be set up on this device.
    private val prefs: SharedPreferences = run {
        try {
            // Building the master key or creating the encrypted file can throw, and any Throwable,
            // not only exceptions, leads to the catch below.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "rehab_client_secure_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Throwable) {
            // Uses a different file name, so values saved while encryption worked are not read
            // here and the session starts empty.
            context.getSharedPreferences("rehab_client_prefs_fallback", Context.MODE_PRIVATE)
        }
    }

    var token: String?
        get() = prefs.getString("auth_token", null)
        set(value) = prefs.edit().putString("auth_token", value).apply()

    var phone: String?
        get() = prefs.getString("phone", null)
        set(value) = prefs.edit().putString("phone", value).apply()

    var selectedPatientId: String?
        get() = prefs.getString("selected_patient_id", null)
        set(value) = prefs.edit().putString("selected_patient_id", value).apply()

    var lastSyncIso: String?
        get() = prefs.getString("last_sync_iso", null)
        set(value) = prefs.edit().putString("last_sync_iso", value).apply()

    var reminderEnabled: Boolean
        get() = prefs.getBoolean("reminder_enabled", false)
        set(value) = prefs.edit().putBoolean("reminder_enabled", value).apply()

    /**
     * With the minute default below, the reminder time is 17:30 until the user picks one.
     */
    var reminderHour: Int
        get() = prefs.getInt("reminder_hour", 17)
        set(value) = prefs.edit().putInt("reminder_hour", value).apply()

    var reminderMinute: Int
        get() = prefs.getInt("reminder_minute", 30)
        set(value) = prefs.edit().putInt("reminder_minute", value).apply()

    var largeTextEnabled: Boolean
        get() = prefs.getBoolean("large_text_enabled", false)
        set(value) = prefs.edit().putBoolean("large_text_enabled", value).apply()

    /**
     * A missing key or a stored null both come back as "light".
     */
    var darkModePref: String
        get() = prefs.getString("dark_mode_pref", "light") ?: "light"
        set(value) = prefs.edit().putString("dark_mode_pref", value).apply()

    /**
     * Comma-separated, newest first, as written by addStandaloneToken.
     */
    var standaloneTokensCsv: String
        get() = prefs.getString("standalone_tokens_csv", "") ?: ""
        set(value) = prefs.edit().putString("standalone_tokens_csv", value).apply()

    // Moves the token to the front and keeps at most 10 recent tokens.
    fun addStandaloneToken(token: String) {
        // Example: with "b,a" stored, adding " a " trims it to "a", removes the old "a" and saves
        // "a,b"; a blank token leaves the list unchanged.
        val clean = token.trim()
        if (clean.isEmpty()) return
        val current = standaloneTokensCsv
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableList()
        current.remove(clean)
        current.add(0, clean)
        standaloneTokensCsv = current.take(10).joinToString(",")
    }

    /**
     * Splits the same CSV and drops blank pieces, so an empty string yields an empty list.
     */
    fun listStandaloneTokens(): List<String> {
        return standaloneTokensCsv
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun clearAuth() {
        prefs.edit()
            .remove("auth_token")
            .remove("phone")
            .remove("selected_patient_id")
            .remove("last_sync_iso")
            .apply()
    }
}
