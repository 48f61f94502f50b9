/*
 * Supplies the row body of the avatar picker button: a small edit icon, an 8 dp gap, then a label
 * that depends on whether a photo exists.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AvatarPickerButtonContent(private val hasPhoto: Boolean) {
    @Composable
    fun RowScope.Content() {
                                // The icon has a null content description, so accessibility
                                // services skip it and rely on the text label.
                                Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(8.dp))
                                // hasPhoto is fixed when the object is built, so the label updates
                                // only when a new instance is created.
                                Text(if (hasPhoto) "Change Photo" else "Upload Photo")
                            }
}
