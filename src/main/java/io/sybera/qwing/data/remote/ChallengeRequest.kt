package io.sybera.qwing.data.remote

// Auth DTOs

data class ChallengeRequest(
    val publicKey: String
)
