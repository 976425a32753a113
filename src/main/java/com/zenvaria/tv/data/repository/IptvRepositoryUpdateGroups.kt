/*
 * Merges the current group names into the known-groups and new-groups JSON lists in prefs. When no
 * groups are known yet, all current groups are only marked known, so none is flagged new.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.model.IptvChannel

/** Persist newly-seen group names into the preferences snapshot. */
internal fun IptvRepository.updateGroupPrefs(
    prefs: MutablePreferences,
    removedGroups: List<String>,
    hiddenGroups: List<String>,
    grouped: Map<String, List<IptvChannel>>
) {
    val knownGroups = decodeKnownGroups(prefs).toMutableSet()
    val existingNew = decodeNewGroups(prefs).toMutableSet()
    val removedSet = removedGroups.toHashSet()
    val hiddenSet = hiddenGroups.toHashSet()
    // Names are trimmed and blanks dropped, so " News" and "News" count as one group.
    val allCurrentGroups = grouped.keys.map { it.trim() }.filter { it.isNotBlank() }.toSet()
    if (knownGroups.isEmpty() && allCurrentGroups.isNotEmpty()) {
        knownGroups.addAll(allCurrentGroups)
        prefs[knownGroupsKey()] = gson.toJson(knownGroups.toList())
    } else {
        // Removed or hidden groups are neither flagged new nor added to known.
        val unknownGroups = allCurrentGroups.filter { it !in knownGroups && it !in removedSet && it !in hiddenSet }
        if (unknownGroups.isNotEmpty()) {
            existingNew.addAll(unknownGroups)
            knownGroups.addAll(unknownGroups)
            // Prefs are written only when an unknown group appeared.
            prefs[newGroupsKey()] = gson.toJson(existingNew.toList())
            prefs[knownGroupsKey()] = gson.toJson(knownGroups.toList())
        }
    }
}
