/*
 * Describes one EVM network: chain id, RPC endpoint, native coin symbol, decimals and explorer
 * link.
 */
package io.sybera.qwing.data.repository

data class Network(
    val id: String,
    val name: String,
    val chainId: Int,
    val rpcUrl: String,
    val symbol: String,
    val decimals: Int,
    val explorerUrl: String,
    val isTestnet: Boolean = false,
)
