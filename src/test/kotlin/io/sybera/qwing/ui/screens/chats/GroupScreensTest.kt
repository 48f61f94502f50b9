/*
 * Walks a group through its screens: alice creates it with bob, changes members and its name in
 * group info, dave joins from an invite link built there, and alice leaves. The screen is composed
 * once and swapped by setting one mutable state, so each view model is built from the generated
 * factory with the saved-state arguments its route would pass. Each UI step is checked against the
 * group roster held by the messenger, with alice fetching pending messages to learn of dave's
 * join.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupScreensTest {
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    /**
     * A lower order makes this the outer rule, so its setup runs before the compose rule starts
     * its activity.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    /** The screen shown, switched as the navigation graph would. */
    private val screen = mutableStateOf<@Composable () -> Unit>({})

    /** Scrolls the group info list to the node matching [matcher]. */
    private fun scrollTo(matcher: SemanticsMatcher) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher).let { rule.onNode(matcher) }

    /**
     * The group's members as a set of contact ids, so order does not matter in assertions.
     */
    private fun Device.roster(groupId: String) = runBlocking { messenger.groupRoster(groupId).map { it.contactId }.toSet() }

    @Test
    fun aGroupIsCreatedChangedInGroupInfoJoinedFromAnInviteAndLeft() = twoDevices { alice, bob ->
        val carol = Device("c", "carol")
        val dave = Device("d", "dave")
        alice.add(bob)
        alice.add(carol)
        var groupId = ""
        // The compose rule's content is set once; later screens are shown by assigning the state
        // it reads.
        rule.show { screen.value() }
        // The second callback receives the new group's id, which later steps use.
        screen.value = { CreateGroupScreen({}, { groupId = it }, CreateGroupViewModel_Factory.newInstance(alice.messenger)) }
        rule.onNode(hasSetTextAction() and hasText("Group name")).performTextInput("team")
        rule.onNodeWithText("bob").performClick()
        rule.onNodeWithText("Create group").performClick()
        rule.pumpUntil { groupId.isNotEmpty() }
        // The creator and the one chosen contact.
        assertEquals(setOf(alice.id, bob.id), alice.roster(groupId))

        // Kept in a local so the same view model serves both group info visits and the invite link
        // read below.
        val info = GroupInfoViewModel_Factory.newInstance(SavedStateHandle(mapOf("groupId" to groupId)), alice.messenger)
        var left = false
        screen.value = { GroupInfoScreen({}, { left = true }, info) }
        rule.waitFor(hasText("2 members"))
        rule.onNodeWithText("Add members").performClick()
        rule.onNodeWithText("carol").performClick()
        rule.onNodeWithText("Add 1").performClick()
        rule.waitFor(hasText("3 members"))
        // The list entry's icon asks first; the dialog's button then removes.
        scrollTo(hasContentDescription("Remove bob")).performClick()
        rule.onNodeWithText("Remove").performClick()
        rule.waitFor(hasContentDescription("Remove bob"), gone = true)
        scrollTo(hasText("Rename")).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("crew")
        // The last node with this text is the dialog's button, not the list entry that opened it.
        rule.onAllNodesWithText("Rename").onLast().performClick()
        rule.waitFor(hasText("crew"))
        // bob removed and carol added leave alice and carol.
        assertEquals(setOf(alice.id, carol.id), alice.roster(groupId))

        scrollTo(hasText("Invite via link")).performClick()
        rule.waitFor(hasText("Invite to \"crew\""))
        // dave decodes the link the group info view model produced, as a device opening it would.
        val invite = dave.messenger.decodeGroupInviteLink(info.inviteLink.value!!)!!
        rule.onNodeWithText("Done").performClick()
        // The decoded invite fields are passed as the join route's arguments.
        val join = JoinGroupViewModel_Factory.newInstance(SavedStateHandle(mapOf(
            "inviteInviterHash" to invite.inviterHash, "inviteGroupId" to invite.groupId,
            "inviteGroupName" to invite.groupName, "inviteTs" to invite.ts)), dave.messenger)
        var joined = false
        screen.value = { JoinGroupScreen({}, { joined = true }, join) }
        rule.onNodeWithText("Join").performClick()
        rule.pumpUntil { joined }
        // alice learns of the join only by fetching her pending messages.
        rule.fetchUntil(alice) { dave.id in alice.roster(groupId) }

        screen.value = { GroupInfoScreen({}, { left = true }, info) }
        scrollTo(hasText("Leave group")).performClick()
        rule.onNodeWithText("Leave").performClick()
        rule.pumpUntil { left }
        // Once alice leaves, she no longer has the group's details.
        assertNull(runBlocking { alice.messenger.loadGroupDetail(groupId) })
    }
}
