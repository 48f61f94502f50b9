package io.sybera.qwing.data.repository

// Int::plus as a function value, used to sum sizes.
internal object PlusFunction : (Int, Int) -> Int {
    /**
     * As a fold step, sizes 3, 4 and 5 from 0 sum to 12.
     */
    override fun invoke(acc: Int, size: Int): Int = acc + size
}
