/*
 * Orders members by a supplied primary comparator and breaks ties by ascending addedAt.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.domain.model.GroupMember

/**
 * 先以注入的 [primary] 比較，相等時再依 addedAt 升冪比較。
 */
internal class MessengerRepositoryThenByAddedAt(
    private val primary: Comparator<GroupMember>,
) : Comparator<GroupMember> {
    override fun compare(a: GroupMember, b: GroupMember): Int {
        val cmp = primary.compare(a, b)
        // Two admins with addedAt 5 and 3: primary gives 0, the result is positive, and the member
        // with addedAt 3 sorts first.
        return if (cmp != 0) cmp else compareValues(a.addedAt, b.addedAt)
    }
}
