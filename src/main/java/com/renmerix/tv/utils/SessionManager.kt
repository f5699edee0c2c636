/*
 * Persists login state for one of two schemes, either a server, username and password triple or a
 * single PIN, together with the last channel, an auto-start flag and the account expiry. It uses
 * the same encrypted-or-plain preferences setup as DeviceManager. The single setters each write
 * one key. saveXtreamSession and savePinSession write the method and its credentials in one edit
 * and remove the other scheme's keys, so only one credential set is stored. hasSession reads the
 * stored method and then requires every credential of that scheme to be non-empty.
 */
package com.renmerix.tv.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class SessionManager(context: Context) {

    private val prefs: SharedPreferences = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        runCatching {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "session_prefs",
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrElse {
            // Fallback si no se pueden crear las preferencias cifradas
            context.getSharedPreferences("session_prefs_compat", Context.MODE_PRIVATE)
        }
    } else {
        context.getSharedPreferences("session_prefs_compat", Context.MODE_PRIVATE)
    }

    enum class LoginMethod {
        NONE, XTREAM, PIN
    }

    fun getLoginMethod(): LoginMethod {
        // Any stored text that is not an exact enum name, such as "xtream" in lower case, makes
        // valueOf throw. A non-string value under this key makes getString throw. Both cases yield
        // NONE.
        return try {
            val methodString = prefs.getString("login_method", "NONE")
            LoginMethod.valueOf(methodString ?: "NONE")
        } catch (e: Throwable) {
            LoginMethod.NONE
        }
    }

    fun setLoginMethod(value: LoginMethod) {
        prefs.edit().putString("login_method", value.name).apply()
    }

    fun getServerUrl(): String? = prefs.getString("server_url", null)
    /**
     * Passing null to putString removes the key, so the getter returns null afterwards.
     */
    fun setServerUrl(value: String?) = prefs.edit().putString("server_url", value).apply()

    fun getUsername(): String? = prefs.getString("username", null)
    fun setUsername(value: String?) = prefs.edit().putString("username", value).apply()

    fun getPassword(): String? = prefs.getString("password", null)
    fun setPassword(value: String?) = prefs.edit().putString("password", value).apply()

    fun getPin(): String? = prefs.getString("pin", null)
    fun setPin(value: String?) = prefs.edit().putString("pin", value).apply()

    // Último canal visto
    fun getLastChannelUrl(): String? = prefs.getString("last_channel_url", null)
    fun setLastChannelUrl(value: String?) = prefs.edit().putString("last_channel_url", value).apply()

    // Inicio automático
    fun getAutoStart(): Boolean = prefs.getBoolean("auto_start", false)
    fun setAutoStart(value: Boolean) = prefs.edit().putBoolean("auto_start", value).apply()

    // Fecha de expiración de la cuenta (epoch seconds, 0 si no hay)
    fun getAccountExpiryEpochSeconds(): Long = prefs.getLong("account_expiry_epoch", 0L)
    /**
     * A value of 0 means no expiry is stored, which is also the default returned when the key is
     * absent.
     */
    fun setAccountExpiryEpochSeconds(value: Long) = prefs.edit().putLong("account_expiry_epoch", value).apply()

    /**
     * Guarda sesión XTREAM y borra el PIN guardado.
     */
    fun saveXtreamSession(server: String, user: String, pass: String) {
        prefs.edit()
            .putString("login_method", LoginMethod.XTREAM.name)
            .putString("server_url", server)
            .putString("username", user)
            .putString("password", pass)
            .remove("pin")
            .apply()
    }

    fun savePinSession(value: String) {
        prefs.edit()
            .putString("login_method", LoginMethod.PIN.name)
            .putString("pin", value)
            .remove("server_url")
            .remove("username")
            .remove("password")
            .apply()
    }

    fun hasSession(): Boolean {
        return when (getLoginMethod()) {
            // All three values must be non-null and non-empty. For example, XTREAM with a password
            // of "" counts as no session.
            LoginMethod.XTREAM -> !getServerUrl().isNullOrEmpty() && !getUsername().isNullOrEmpty() && !getPassword().isNullOrEmpty()
            LoginMethod.PIN -> !getPin().isNullOrEmpty()
            else -> false
        }
    }

    fun clear() {
        // commit() writes synchronously, unlike the apply() calls elsewhere in this class, so the
        // wipe reaches storage before the method returns.
        prefs.edit().clear().commit()
    }
}
