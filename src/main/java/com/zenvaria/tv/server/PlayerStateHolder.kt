/*
 * Keeps one snapshot of what is playing as a StateFlow: the player replaces the whole State
 * through update on each progress tick, and clear resets it to the defaults when the player screen
 * closes. Readers only observe state; all writes go through these two methods.
 */
package com.zenvaria.tv.server

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import javax.inject.Inject
import javax.inject.Singleton

/** What the player is playing now, written by the player on each progress tick. */
@Singleton
class PlayerStateHolder @Inject constructor() {
    /**
     * The defaults mean "nothing playing": isActive false, mediaType null and zero positions.
     */
    data class State(
        val isActive: Boolean = false,
        val title: String = "",
        val mediaType: MediaType? = null,
        val mediaId: Int = 0,
        val season: Int? = null,
        val episode: Int? = null,
        val isPlaying: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val updatedAtMs: Long = 0L
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun update(title: String, mediaType: MediaType, mediaId: Int, season: Int?, episode: Int?, isPlaying: Boolean, positionMs: Long, durationMs: Long) {
        /**
         * isActive is always true here, and updatedAtMs is stamped with the wall clock at write
         * time, so two ticks at the same position still form unequal states and both reach
         * collectors.
         */
        _state.value = State(true, title, mediaType, mediaId, season, episode, isPlaying, positionMs, durationMs, System.currentTimeMillis())
    }

    /** The player screen closed. */
    fun clear() {
        // Collectors see isActive false and treat the player as gone.
        _state.value = State()
    }
}
