/*
 * Fetches both addons' biases from the repository on every comparison, with no caching.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.Addon

/**
 * Orders addons by descending health bias.
 */
class AddonHealthBiasComparator(
    private val repository: StreamRepository,
) : Comparator<Addon> {
    /**
     * Comparing b's bias to a's reverses natural order, so higher bias sorts first.
     */
    override fun compare(a: Addon, b: Addon): Int =
        repository.getAddonHealthBias(b.id).compareTo(repository.getAddonHealthBias(a.id))
}
