/*
 * Keeps the device's profiles as one JSON array under "profiles_json" in the shared settings
 * store, and the active profile's id under a separate key. Each flow maps the store's data and
 * decodes the JSON again on every emission of that store, and the suspend getters take only the
 * first emission. Each write decodes, changes and re-encodes the list inside a single DataStore
 * edit, so it works on the list current at that moment.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The device's profiles (a JSON list in the settings store) and which one is active.
 */
@Singleton
class ProfileRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val gson = Gson()
    private val profilesKey = stringPreferencesKey("profiles_json")
    private val activeProfileKey = stringPreferencesKey("active_profile_id")

    /**
     * Null until setActiveProfile has run, and again after clearActiveProfile removes the key.
     */
    val activeProfileId: Flow<String?> = context.settingsDataStore.data.map { prefs -> prefs[activeProfileKey] }

    /** Null when no profile is active or the active id names no stored profile. */
    val activeProfile: Flow<Profile?> = context.settingsDataStore.data.map { prefs ->
        val id = prefs[activeProfileKey] ?: return@map null
        // The id is looked up in the list decoded from this same snapshot, so an id absent from
        // the list gives null rather than a stale profile.
        decode(prefs[profilesKey]).firstOrNull { it.id == id }
    }

    val profiles: Flow<List<Profile>> = context.settingsDataStore.data.map { prefs -> decode(prefs[profilesKey]) }

    suspend fun getActiveProfileId(): String? = activeProfileId.first()

    suspend fun getProfiles(): List<Profile> = profiles.first()

    suspend fun setActiveProfile(profileId: String) {
        context.settingsDataStore.edit { prefs -> prefs[activeProfileKey] = profileId }
    }

    /** A new profile with a fresh id, appended to the list. */
    suspend fun createProfile(name: String, color: Long, avatarId: Int): Profile {
        // The id is a random UUID. Names are not checked, so two profiles may share a name.
        val profile = Profile(id = java.util.UUID.randomUUID().toString(), name = name, color = color, avatarId = avatarId)
        // The list is read and rewritten inside the same edit, so the append is made to the list
        // stored at that moment.
        context.settingsDataStore.edit { prefs -> prefs[profilesKey] = gson.toJson(decode(prefs[profilesKey]) + profile) }
        return profile
    }

    /** Replaces the stored profile with the same id. */
    suspend fun updateProfile(profile: Profile) {
        // Only entries with a matching id are swapped. An unknown id leaves the list as it was,
        // though it is still written back.
        context.settingsDataStore.edit { prefs ->
            prefs[profilesKey] = gson.toJson(decode(prefs[profilesKey]).map { if (it.id == profile.id) profile else it })
        }
    }

    /** Replaces the whole list (a cloud restore). */
    suspend fun replaceProfiles(list: List<Profile>) {
        // The active id is left as it is, so it may name no profile in the new list, and
        // activeProfile then emits null.
        context.settingsDataStore.edit { prefs -> prefs[profilesKey] = gson.toJson(list) }
    }

    suspend fun getActiveProfile(): Profile? = activeProfile.first()

    suspend fun clearActiveProfile() {
        // With the key gone, activeProfileId and activeProfile both emit null.
        context.settingsDataStore.edit { prefs -> prefs.remove(activeProfileKey) }
    }

    private fun decode(json: String?): List<Profile> {
        // An absent or blank value gives an empty list without calling Gson.
        if (json.isNullOrBlank()) return emptyList()
        // A JSON null makes Gson return null, which becomes an empty list. Malformed text throws
        // here and reaches the flow or edit that called decode.
        return gson.fromJson(json, object : TypeToken<List<Profile>>() {}.type) ?: emptyList()
    }
}
