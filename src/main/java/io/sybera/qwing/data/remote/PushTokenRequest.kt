package io.sybera.qwing.data.remote

// ── Request/response types ────────────────────────────────────────────────────

data class PushTokenRequest(val token: String, val platform: String = "android")
