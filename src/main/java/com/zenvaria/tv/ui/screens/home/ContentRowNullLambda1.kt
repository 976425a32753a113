package com.zenvaria.tv.ui.screens.home

/** Item lambda that yields no value for any index. */
internal class ContentRowNullLambda1 : Function1<Int, Void?> {

    /**
     * Returns null for every index, including negative ones.
     */
    override fun invoke(index: Int): Void? {
        return null
    }

    /**
     * Holds no state, so one shared instance serves all callers.
     */
    companion object {
        @JvmField
        val INSTANCE = ContentRowNullLambda1()
    }
}
