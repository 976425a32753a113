package com.zenvaria.tv.data.model

data class Profile(
    val id: String,
    val name: String,
    val color: Long = ProfileColors.getByIndex(0),
    val avatarId: Int = 0,
    val isKidsProfile: Boolean = false,
    val avatarImageVersion: Long = 0L,
    val avatarImageStoragePath: String? = null
)

/** ARGB colours a profile can pick from. */
object ProfileColors {
    val colors: List<Long> = listOf(
        0xFFE50914,
        0xFF1E88E5,
        0xFF43A047,
        0xFFFDD835,
        0xFF8E24AA,
        0xFFFB8C00,
        0xFF00ACC1,
        0xFFD81B60
    )

    /** Wraps around, so any index (also a negative one) picks a colour. */
    fun getByIndex(index: Int): Long = colors[Math.floorMod(index, colors.size)]
}
