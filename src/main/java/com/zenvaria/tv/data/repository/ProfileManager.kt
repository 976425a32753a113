package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * Provides profile-scoped DataStore keys
 */
@Singleton
class ProfileManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val profileRepository: ProfileRepository
) {
    private val DEFAULT_PROFILE_ID = "default"

    /**
     * This holds "default" until initialize, getProfileId, a setter or a collected flow replaces
     * it.
     */
    private val _currentProfileId = MutableStateFlow(DEFAULT_PROFILE_ID)
    val currentProfileId: StateFlow<String> = _currentProfileId.asStateFlow()

    private val _currentProfileName = MutableStateFlow(DEFAULT_PROFILE_ID)
    val currentProfileName: StateFlow<String> = _currentProfileName.asStateFlow()

    /**
     * Get the current active profile ID as a Flow, caching each emitted value
     */
    val activeProfileId: Flow<String> = profileRepository.activeProfileId.map { id ->
        val profileId = id ?: DEFAULT_PROFILE_ID
        // The cache is updated only while this flow is being collected, so getProfileIdSync stays
        // stale until something collects it.
        _currentProfileId.value = profileId
        profileId
    }

    val activeProfileName: Flow<String> = profileRepository.activeProfile.map { profile ->
        val name = profile?.name?.lowercase()?.trim().takeIf { !it.isNullOrBlank() } ?: DEFAULT_PROFILE_ID
        _currentProfileName.value = name
        name
    }

    /**
     * Get profile ID synchronously from cached value (safe for coroutines)
     */
    fun getProfileIdSync(): String = _currentProfileId.value

    /**
     * Get the current profile ID (suspend function for safety)
     */
    suspend fun getProfileId(): String {
        // Reading from the repository also refreshes the cache used by the synchronous key
        // builders.
        val id = profileRepository.getActiveProfileId() ?: DEFAULT_PROFILE_ID
        _currentProfileId.value = id
        return id
    }

    /**
     * Initialize the cached profile ID and name from the database
     */
    suspend fun initialize() {
        // Sync our cached profile ID and name with the active profile from database
        val profile = profileRepository.getActiveProfile()
        val id = profile?.id ?: DEFAULT_PROFILE_ID
        _currentProfileId.value = id
        // A blank or missing name falls back to the resolved profile id here, not to "default" as
        // in activeProfileName.
        val name = profile?.name?.lowercase()?.trim().takeIf { !it.isNullOrBlank() } ?: id
        _currentProfileName.value = name
    }

    /**
     * Set the current active profile ID
     */
    fun setCurrentProfileId(profileId: String) {
        _currentProfileId.value = profileId
        if (_currentProfileName.value.isBlank()) {
            _currentProfileName.value = profileId
        }
    }

    fun setCurrentProfileName(profileName: String) {
        val normalized = profileName.lowercase().trim()
        // A blank name is ignored and the previous name is kept.
        if (normalized.isNotBlank()) {
            _currentProfileName.value = normalized
        }
    }

    /**
     * Create a profile-prefixed string key
     * Example: profileStringKey("row_ripple_enabled") -> "profile_123_row_ripple_enabled"
     */
    fun profileStringKey(name: String): Preferences.Key<String> {
        // The prefix is read from the cached id at call time, so a key built before a profile
        // switch still points at the old profile. With id "123", "row_ripple_enabled" becomes
        // "profile_123_row_ripple_enabled".
        return stringPreferencesKey("profile_${getProfileIdSync()}_$name")
    }

    /**
     * This uses the given id and ignores the cache, so it is not affected by profile switches.
     */
    fun profileStringKeyFor(profileId: String, name: String): Preferences.Key<String> {
        return stringPreferencesKey("profile_${profileId}_$name")
    }

    /**
     * Create a profile-prefixed long key
     */
    fun profileLongKey(name: String): Preferences.Key<Long> {
        return longPreferencesKey("profile_${getProfileIdSync()}_$name")
    }

    fun profileLongKeyFor(profileId: String, name: String): Preferences.Key<Long> {
        return longPreferencesKey("profile_${profileId}_$name")
    }

    /**
     * Create a profile-prefixed boolean key
     */
    fun profileBooleanKey(name: String): Preferences.Key<Boolean> {
        return booleanPreferencesKey("profile_${getProfileIdSync()}_$name")
    }

    fun profileBooleanKeyFor(profileId: String, name: String): Preferences.Key<Boolean> {
        return booleanPreferencesKey("profile_${profileId}_$name")
    }

    /**
     * Get the profile key prefix for filtering DataStore preferences
     */
    fun getKeyPrefix(): String = "profile_${getProfileIdSync()}_"

    /**
     * Get current profile display name
     */
    fun getProfileNameSync(): String = _currentProfileName.value.takeIf { it.isNotBlank() } ?: getProfileIdSync()

    /**
     * Check if current profile is the default profile
     */
    fun isDefaultProfile(): Boolean = getProfileIdSync() == DEFAULT_PROFILE_ID
}
