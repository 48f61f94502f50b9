/*
 * Draws one selectable row of the forward-contact list: the contact's avatar, its display name and
 * a circle icon showing whether it is chosen, all read from items at the given index. The row
 * keeps no state of its own. Selection lives in the shared selected state as a set of contactId
 * strings. Tapping a row writes a new set to selected.value, which recomposes every row that reads
 * it.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.theme.QwingColors

internal class ForwardContactItem(
    private val items: List<Pair<Contact, String>>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The pair's second value is the name used for both the avatar and the text.
        val (contact, displayName) = items[index]
        // Membership is checked by contactId, so rows that share a contactId are selected and
        // deselected together.
        val isSelected = contact.contactId in selected.value

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Builds a new set instead of mutating the old one, so the state change is
                    // seen. For example, {a} plus b gives {a, b}. isSelected is the value read
                    // when the row was composed.
                    selected.value = if (isSelected)
                        selected.value - contact.contactId
                    else
                        selected.value + contact.contactId
                }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(
                name = displayName,
                size = 36.dp,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the name fill the leftover width, which pushes the icon to the row's
            // end.
            Text(
                text = displayName,
                style = TextStyle(color = QwingColors.textPrimary, fontSize = 15.sp),
                modifier = Modifier.weight(1f)
            )
            // The icon, its content description and its tint all switch together on isSelected.
            Icon(
                imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = if (isSelected) "Selected" else "Not selected",
                tint = if (isSelected) QwingColors.accent else QwingColors.textMuted,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}
