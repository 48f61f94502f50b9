/*
 * Record of one wallet transfer, with the amount in wei kept as a decimal string.
 */
package io.sybera.qwing.data.repository

data class WalletTransaction(
    val txHash: String,
    val networkId: String,
    val counterparty: String,
    val amountWei: String,
    val direction: String,
    val timestamp: Long,
) {
    /**
     * Joins network and hash so that equal hashes on different networks stay distinct.
     */
    val id get() = "$networkId:$txHash"

    companion object {
        const val DIRECTION_INCOMING = "incoming"
        const val DIRECTION_OUTGOING = "outgoing"
    }
}
