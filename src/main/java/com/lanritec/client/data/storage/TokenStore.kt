/*
 * Stores an access token, a refresh token and a device uuid as string preferences in the context's
 * DataStore, reading from the first emitted snapshot and writing through edit transactions.
 */
package com.lanritec.client.data.storage

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.UUID

class TokenStore(private val context: Context) {
    private val keyAccess = stringPreferencesKey("accessToken")
    private val keyRefresh = stringPreferencesKey("refreshToken")
    private val keyUuid = stringPreferencesKey("uuid")

    suspend fun saveTokens(access: String?, refresh: String?) {
        context.dataStore.edit {
            // A null argument deletes the stored token instead of keeping the old one, so
            // saveTokens(newAccess, null) drops any earlier refresh token.
            if (access != null) it[keyAccess] = access else it.remove(keyAccess)
            if (refresh != null) it[keyRefresh] = refresh else it.remove(keyRefresh)
        }
    }

    suspend fun accessToken(): String? = context.dataStore.data.first()[keyAccess]
    suspend fun refreshToken(): String? = context.dataStore.data.first()[keyRefresh]

    /**
     * Only the two tokens are removed, so uuid() keeps returning the same identifier afterwards.
     */
    suspend fun clearTokens() {
        context.dataStore.edit {
            it.remove(keyAccess)
            it.remove(keyRefresh)
        }
    }

    /** Kayitli uuid'yi dondurur; yoksa veya bossa yenisini olusturup kaydeder. */
    suspend fun uuid(): String {
        var v = context.dataStore.data.first()[keyUuid]
        // A stored value of only spaces counts as missing and is replaced.
        if (v.isNullOrBlank()) {
            v = UUID.randomUUID().toString()
            context.dataStore.edit { it[keyUuid] = v!! }
        }
        return v!!
    }

    /** uuid() cagrisini mevcut thread'i bloklayarak calistirir. */
    fun uuidBlocking(): String = runBlocking { uuid() }
}
