package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.ContactEntity

/** A contact plus whether it was newly created. */
internal data class SenderCandidate(val contact: ContactEntity, val isNew: Boolean)
