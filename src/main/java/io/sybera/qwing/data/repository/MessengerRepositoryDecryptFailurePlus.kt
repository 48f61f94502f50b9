package io.sybera.qwing.data.repository

/**
 * `(Int, Int) -> Int` Function2，等同 `Int::plus`，用於解密失敗處理中的計數累加。
 * 與 [MessengerRepositoryAttemptsPlus] 結構相同。
 */
internal object MessengerRepositoryDecryptFailurePlus : (Int, Int) -> Int {
    /**
     * Plain Int addition, so a sum past Int.MAX_VALUE wraps to a negative value.
     */
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
