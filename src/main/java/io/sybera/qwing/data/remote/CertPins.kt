package io.sybera.qwing.data.remote

import okhttp3.CertificatePinner

/**
 * SHA-256 SubjectPublicKeyInfo pins for the API TLS hosts.
 */
object CertPins {
    /** Staging API leaf pin. */
    const val API_STAGING_LEAF = "sha256/VyuppqdBkpiRYMVj9RQs4yAhZSLLFjwR4NcH+3YTtnc="

    /** Production API leaf pin. */
    const val API_PROD_LEAF = "sha256/e9zcvBHnCGZs+2YK0wiQr934w2UmdMXAwP8LR/wDSok="

    /** Update host leaf pin; not part of the API pinner. */
    const val UPDATE_HOST_LEAF = "sha256/kzw6thtDIBYHGLlPtkJTjE7illdopqpsepLbH2DbiLE="

    /** Backup pin accepted alongside each API leaf. */
    const val BACKUP = "sha256/Q36KuarwgdfGwA84bHxy5Qg8ll9FMjM8A0MFfKPTlOo="

    /**
     * Build the API [CertificatePinner]: each host accepts its leaf pin or the backup pin.
     */
    fun apiPinner(): CertificatePinner =
        CertificatePinner.Builder()
            .add("api-staging.app.example", API_STAGING_LEAF, BACKUP)
            .add("api.app.example", API_PROD_LEAF, BACKUP)
            .build()
}
