/*
 * Adapts a message-list flow into a shared-files list by giving each collect call its own files
 * collector.
 */
package io.sybera.qwing.ui.screens.chats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SharedFilesFlow(
  private val upstream: Flow<List<MessageUi>>
) : Flow<List<MessageUi>> {
  override suspend fun collect(collector: FlowCollector<List<MessageUi>>) {
    upstream.collect(SharedFilesCollector(collector))
  }
}
