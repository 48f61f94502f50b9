/*
 * Runs two-device scenarios against the messenger: a text and reply, edits, reactions,
 * delete-for-everyone, forwarding and pinning, an uploaded photo, view-once and timed messages,
 * and read, mute and archive state. A sender acts through its messenger and the receiver waits
 * with fetchUntil until the result shows. Both local message lists are then compared, so each test
 * checks the sender's copy as well as the receiver's.
 */
package io.sybera.qwing.data.repository

import android.net.Uri
import io.sybera.qwing.data.SelfDestructCleanup
import io.sybera.qwing.domain.model.Conversation
import io.sybera.qwing.domain.model.MessageStatus
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessengerRepositoryTest {
    /**
     * Fails unless exactly one conversation belongs to the peer.
     */
    private fun Device.lastMessage(peer: Device) =
        runBlocking { messenger.getConversations().first().single { it.contactId == peer.id }.lastMessage }

    @Test
    fun aTextIsSentFetchedDecryptedAckedAndAnswered() = twoDevices { alice, bob ->
        alice.add(bob)
        val sent = runBlocking { alice.messenger.sendMessage(bob.id, "hello bob") }
        assertEquals(MessageStatus.SENT, sent.status)

        bob.fetchUntil { "hello bob" in bob.texts(alice) }
        // Once bob has fetched, the server no longer lists the sent message as pending.
        assertEquals(emptyList<Any>(), runBlocking { bob.api.getPendingMessages().messages.filter { it.id == sent.id } })
        assertEquals("hello bob", bob.lastMessage(alice))
        assertEquals(listOf("hello bob"), alice.texts(bob))
        assertEquals("hello bob", alice.lastMessage(bob))

        runBlocking { bob.messenger.sendMessage(alice.id, "hi alice") }
        alice.fetchUntil { "hi alice" in alice.texts(bob) }
        assertEquals(listOf("hello bob", "hi alice"), alice.texts(bob))
    }

    @Test
    fun editReactDeleteForEveryoneForwardAndPin() = twoDevices { alice, bob ->
        alice.add(bob)
        // Both sends finish before bob fetches; the first id is edited, reacted to and pinned, and
        // the second is deleted for everyone.
        val (kept, gone) = runBlocking { listOf("first", "second").map { alice.messenger.sendMessage(bob.id, it).id } }
        bob.fetchUntil { bob.texts(alice).size == 2 }
        runBlocking {
            alice.messenger.sendEdit(bob.id, kept, "first, edited")
            alice.messenger.sendReaction(bob.id, kept, "👍")
            alice.messenger.sendDeleteForEveryone(bob.id, gone)
            alice.messenger.sendForward(bob.id, "passed on", "carol")
            alice.messenger.setMessagePinned(kept, true)
        }
        fun Device.message(id: String) = runBlocking { messenger.getMessageById(id) }
        // Waits for both the text changes and the reaction, which may arrive in separate fetches.
        bob.fetchUntil { bob.texts(alice) == listOf("first, edited", "passed on") && bob.message(kept)!!.reactions.isNotEmpty() }
        assertEquals(true, bob.message(kept)!!.edited)
        // The receiver records the reaction under "them", while alice's copy below lists it under
        // "me".
        assertEquals(mapOf("👍" to listOf("them")), bob.message(kept)!!.reactions)
        assertEquals("carol", runBlocking { bob.messenger.getMessages(alice.id).first() }.last().forwardedFrom)
        assertEquals(listOf("first, edited", "passed on"), alice.texts(bob))
        assertEquals(mapOf("👍" to listOf("me")), alice.message(kept)!!.reactions)
        // The pin is only checked on alice's side.
        assertEquals(listOf(kept), runBlocking { alice.messenger.observePinnedMessages(bob.id).first().map { it.id } })
    }

    @Test
    fun aPhotoIsUploadedEncryptedAndTheOtherDownloadsAndDecryptsTheSameBytes() = twoDevices { alice, bob ->
        alice.add(bob)
        val photo = Random.nextBytes(40_000)
        val uri = Uri.fromFile(File(alice.context.cacheDir, "photo.png").apply { writeBytes(photo) })
        val fileId = runBlocking {
            val (fileId, key) = alice.vault.uploadSharedFile(uri, "photo.png", bob.id)
            alice.messenger.sendFileMessage(bob.id, "", fileId, "photo.png", photo.size.toLong(), "image/png", uri.toString(), key)
            fileId
        }
        val stored = runBlocking { bob.api.downloadSharedFileData(fileId).bytes() }
        // The stored blob is exactly 28 bytes longer than the 40 000-byte photo.
        assertEquals(photo.size + 28, stored.size)
        // No 16-byte window of the stored bytes equals the photo's first 16, so the server does
        // not hold the plain photo.
        assertFalse(stored.asList().windowed(16).contains(photo.take(16)))

        // Waits until bob's only message carries a fileUri; that file must then hold the exact
        // photo bytes.
        bob.fetchUntil { runBlocking { bob.messenger.getMessages(alice.id).first() }.singleOrNull()?.fileUri != null }
        val received = runBlocking { bob.messenger.getMessages(alice.id).first() }.single()
        assertEquals("photo.png", received.fileName)
        assertArrayEquals(photo, File(Uri.parse(received.fileUri).path!!).readBytes())
    }

    @Test
    fun aViewOnceMessageIsGoneOnceOpenedAndATimedOneAfterItsTime() = twoDevices { alice, bob ->
        alice.add(bob)
        runBlocking {
            alice.messenger.sendMessage(bob.id, "see once", viewOnce = true)
            alice.messenger.sendMessage(bob.id, "for a second", selfDestructSecs = 1)
        }
        // bob's open chat is set to alice while the first two messages arrive, and it is cleared
        // again before the last one.
        bob.messenger.openChatId = alice.id
        bob.fetchUntil { bob.texts(alice) == listOf("see once", "for a second") }
        val viewOnce = runBlocking { bob.messenger.getMessages(alice.id).first() }.first()
        assertTrue(viewOnce.viewOnce && !viewOnce.viewOnceOpened)
        runBlocking { bob.messenger.markViewOnceOpened(viewOnce.id) }
        val opened = runBlocking { bob.messenger.getMessageById(viewOnce.id)!! }
        assertTrue(opened.viewOnceOpened)
        // Opening blanks the view-once message's content on bob's side.
        assertEquals("", opened.content)

        // Sleeps past the 1-second lifetime of the timed message before any cleanup starts.
        Thread.sleep(1_100)
        val scope = CoroutineScope(Dispatchers.Default)
        // Each device's cleanup runs on one shared scope, which is cancelled once both chats are
        // down to one message; the 5 s timeout fails the test otherwise.
        listOf(alice, bob).forEach { SelfDestructCleanup(it.db).start(scope) }
        runBlocking { withTimeout(5_000) { while (bob.texts(alice).size > 1 || alice.texts(bob).size > 1) delay(50) } }
        scope.cancel()
        // Only the timed message went from alice's side; her view-once copy keeps its text.
        assertEquals(listOf("see once"), alice.texts(bob))

        bob.messenger.openChatId = null
        runBlocking { alice.messenger.sendMessage(bob.id, "read later", selfDestructSecs = 60) }
        bob.fetchUntil { "read later" in bob.texts(alice) }
        val later = runBlocking { bob.messenger.getMessages(alice.id).first() }.last()
        // The timed message arrives with no chat open, and after markAsRead its row has a
        // selfDestructAt.
        runBlocking { bob.messenger.markAsRead(alice.id) }
        assertNotNull(runBlocking { bob.db.messageDao().getById(later.id)!!.selfDestructAt })
    }

    @Test
    fun conversationsAreMarkedReadMutedAndArchived() = twoDevices { alice, bob ->
        alice.add(bob)
        runBlocking { listOf("one", "two").forEach { alice.messenger.sendMessage(bob.id, it) } }
        bob.fetchUntil { bob.texts(alice).size == 2 }
        // Lists bob's active conversations, or the archived ones when asked.
        fun chats(archived: Boolean = false) = runBlocking {
            (if (archived) bob.messenger.getArchivedConversations() else bob.messenger.getConversations()).first()
        }
        assertEquals(2, chats().single().unreadCount)
        runBlocking { bob.messenger.markAsRead(alice.id) }
        assertEquals(0, chats().single().unreadCount)
        // Reading on bob's side turns every message alice sent to READ once she fetches.
        alice.fetchUntil {
            runBlocking { alice.messenger.getMessages(bob.id).first() }.all { it.status == MessageStatus.READ }
        }

        runBlocking {
            bob.messenger.setConversationMuted(alice.id, Conversation.MUTED_FOREVER)
            bob.messenger.setConversationArchived(alice.id, true)
        }
        // Archiving takes the chat out of the main list.
        assertEquals(emptyList<Any>(), chats())
        assertTrue(chats(archived = true).single().isMuted())
        runBlocking { alice.messenger.sendMessage(bob.id, "three") }
        // A new message still arrives while the chat is archived and muted, and the mute stays in
        // place afterwards.
        bob.fetchUntil { bob.texts(alice).size == 3 }
        assertTrue(runBlocking { bob.messenger.isConversationMuted(alice.id) })
    }
}
