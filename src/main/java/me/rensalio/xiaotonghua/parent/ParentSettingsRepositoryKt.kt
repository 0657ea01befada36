@file:JvmName("ParentSettingsRepositoryKt")

package me.rensalio.xiaotonghua.parent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Property delegate keeps one DataStore per process for the file name "parent_settings".
 */
internal val Context.parentSettingsStore: DataStore<Preferences> by preferencesDataStore(name = "parent_settings")
