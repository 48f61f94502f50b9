/*
 * Supplies row content for a call-again action: a 20dp call icon, a 10dp gap, then bold 16sp "Call
 * Again" text.
 */
package io.sybera.qwing.ui.screens.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Typed as a RowScope extension lambda so it can be passed straight into any row-content slot. The
 * icon has a null content description, so the text alone labels it.
 */
internal val CallAgainContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Call,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(Modifier.width(10.dp))
    Text("Call Again", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
