/*
 * Routes the outcomes of the QR scanner screen through the navigation controller. A scanned
 * contact key and name are handed to an Add Contact entry through its savedStateHandle: either the
 * entry already below the scanner or a freshly pushed one. A group invite link is decoded by the
 * repository, and its fields are written to a new Join Group entry's savedStateHandle. The scanner
 * entry is popped in every path except an undecodable invite.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.data.repository.MessengerRepository

/**
 * QR scanner route.
 *
 * Four callbacks, one screen:
 *   - onBack                                   → dismiss
 *   - onScannedContact(publicKey, displayName) → AddContact (pre-filled)
 *   - onBackToAddContact                       → AddContact
 *   - onGroupInvite(link)                      → JoinGroup (pre-filled)
 */
internal class ScanQrDestination(
  private val navController: NavHostController,
  private val messengerRepo: MessengerRepository,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }

    val onScannedContact = remember(navController) {
      { publicKey: String, displayName: String? ->
        val wasFromContactsTab =
          navController.previousBackStackEntry?.destination?.route == Route.AddContact.route
        // When Add Contact sits directly below, the values go to that existing entry before the
        // pop, while it is still the previous entry.
        if (wasFromContactsTab) {
          navController.previousBackStackEntry?.savedStateHandle?.let { handle ->
            handle["scannedPublicKey"] = publicKey
            handle["scannedDisplayName"] = displayName
          }
          navController.popBackStack()
        } else {
          // Otherwise the scanner is popped first and then Add Contact is pushed. The values can
          // only be written after navigate, because only then is currentBackStackEntry the new
          // entry.
          navController.popBackStack()
          navController.navigate(Route.AddContact.route)
          navController.currentBackStackEntry?.savedStateHandle?.let { handle ->
            handle["scannedPublicKey"] = publicKey
            handle["scannedDisplayName"] = displayName
          }
        }
        Unit
      }
    }

    val onBackToAddContact = remember(navController) {
      {
        val wasFromContactsTab =
          navController.previousBackStackEntry?.destination?.route == Route.AddContact.route
        if (wasFromContactsTab) {
          navController.popBackStack()
        } else {
          navController.popBackStack()
          navController.navigate(Route.AddContact.route)
        }
        Unit
      }
    }

    val onGroupInvite = remember(messengerRepo, navController) {
      { link: String ->
        val inv = messengerRepo.decodeGroupInviteLink(link)
        // An undecodable link does nothing and leaves the scanner open.
        if (inv != null) {
          navController.popBackStack()
          navController.navigate(Route.JoinGroup.route)
          // These keys are what JoinGroupDestination copies into its view model's default
          // arguments.
          navController.currentBackStackEntry?.savedStateHandle?.let { handle ->
            handle["inviteInviterHash"] = inv.inviterHash
            handle["inviteGroupId"] = inv.groupId
            handle["inviteGroupName"] = inv.groupName
            handle["inviteTs"] = inv.ts
          }
        }
        Unit
      }
    }

    io.sybera.qwing.ui.screens.contacts.ScanQRScreen(
      onBack = onBack,
      onScannedContact = onScannedContact,
      onBackToAddContact = onBackToAddContact,
      onGroupInvite = onGroupInvite,
    )
  }
}
