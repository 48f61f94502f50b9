/*
 * Converts each list of contact rows emitted upstream into domain contacts and hands the converted
 * list to the downstream collector.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.domain.model.Contact

import kotlinx.coroutines.flow.FlowCollector

// MessengerRepository.observeContacts' map { entities -> ... }.
internal class ContactsMapCollector(
    private val collector: FlowCollector<List<Contact>>,
    private val repository: MessengerRepository
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // List order and size are kept, so an empty list is forwarded as an empty list.
        collector.emit(value.map { repository.toDomain(it) })
    }
}
