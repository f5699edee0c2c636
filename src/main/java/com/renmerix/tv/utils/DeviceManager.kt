/*
 * Keeps a per-install random identifier and builds a readable device name. The preferences store
 * is encrypted with a keystore master key on API 23 and above, and is a plain private file on
 * older platforms or when the encrypted setup throws. The identifier is created on first read and
 * persisted, so later reads return the same value until the store is wiped.
 */
package com.renmerix.tv.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID

class DeviceManager(context: Context) {

    private val prefs: SharedPreferences = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        runCatching {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "device_prefs",
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrElse {
            // Fallback si no se pueden crear las preferencias cifradas
            context.getSharedPreferences("device_prefs_compat", Context.MODE_PRIVATE)
        }
    } else {
        context.getSharedPreferences("device_prefs_compat", Context.MODE_PRIVATE)
    }

    fun getDeviceId(): String {
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            // apply() writes to disk asynchronously but updates the in-memory map at once, so a
            // second call in the same process already returns this value.
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
        }
        return deviceId
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The prefix check is case-sensitive. For example, manufacturer "acme" with model "X1"
        // gives "Acme X1", while model "acme X1" gives "Acme X1" without the name repeated.
        return if (model.startsWith(manufacturer)) {
            model.replaceFirstChar { it.uppercase() }
        } else {
            "${manufacturer.replaceFirstChar { it.uppercase() }} $model"
        }
    }
}
