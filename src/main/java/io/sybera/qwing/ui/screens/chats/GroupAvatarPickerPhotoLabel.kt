/*
 * Labels the photo button by whether photo bytes are currently selected; its RowScope receiver
 * lets it sit inside a TextButton content lambda.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.sybera.qwing.ui.theme.QwingColors

@Composable
fun RowScope.GroupAvatarPickerPhotoLabel(photo: ByteArray?) {
    Text(
        if (photo == null) "Choose photo" else "Change photo",
        color = QwingColors.accent,
    )
}
