package com.lanritec.client.data.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences file: the login tokens and the device uuid. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
