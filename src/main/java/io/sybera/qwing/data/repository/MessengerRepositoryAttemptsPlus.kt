package io.sybera.qwing.data.repository

/**
 * `(Int, Int) -> Int` Function2，等同 `Int::plus`，用於累計 bootstrap 的 attempts。無狀態，可單例重用。
 */
internal object MessengerRepositoryAttemptsPlus : (Int, Int) -> Int {
    /**
     * Plain Int addition, so a sum past Int.MAX_VALUE wraps to a negative value.
     */
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
