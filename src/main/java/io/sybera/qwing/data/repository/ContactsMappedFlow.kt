/*
 * A cold flow of domain contacts: each collect call subscribes to the entity source again and
 * routes every emission through a ContactsMapCollector wrapping the caller's collector.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.domain.model.Contact

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Mapped contacts flow of MessengerRepository.observeContacts.
internal class ContactsMappedFlow(
    private val source: Flow<List<ContactEntity>>,
    private val repository: MessengerRepository
) : Flow<List<Contact>> {
    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        // Suspends until the source completes, and any exception from the source or the mapping
        // reaches the caller.
        source.collect(ContactsMapCollector(collector, repository))
    }
}
