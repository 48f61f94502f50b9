@file:JvmName("ContactEntityKt")

package io.sybera.qwing.data.local.entity

// Nullable-aware byte-array contentEquals (null == null, null != array).
internal fun ByteArray?.contentEqualsNullable(other: ByteArray?): Boolean =
    if (this == null) other == null else other != null && this.contentEquals(other)
