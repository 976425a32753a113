package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Addon

private class AddonHealthComparator(
    private val repository: StreamRepository
) : Comparator<Addon> {
    override fun compare(left: Addon, right: Addon): Int {
        // Arguments are swapped so a higher bias sorts first. Ties return 0.
        val biasCompare = repository.getAddonHealthBias(right.id)
            .compareTo(repository.getAddonHealthBias(left.id))
        return biasCompare
    }
}
