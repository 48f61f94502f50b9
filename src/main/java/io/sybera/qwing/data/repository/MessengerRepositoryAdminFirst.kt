/*
 * Sorts group members so those with role "admin" come first; b and a are swapped, so an admin
 * compared with a member returns -1.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.domain.model.GroupMember

/**
 * 群組名單排序：admin 優先（true > false，降冪）。
 */
internal class MessengerRepositoryAdminFirst : Comparator<GroupMember> {
    override fun compare(a: GroupMember, b: GroupMember): Int =
        compareValues(b.role == "admin", a.role == "admin")
}
