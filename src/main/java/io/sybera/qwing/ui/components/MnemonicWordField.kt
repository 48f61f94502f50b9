package io.sybera.qwing.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors
import java.util.Locale

/** One recovery-word input; what is typed is handed to [onChange] in lowercase. */
@Composable
fun MnemonicWordField(value: String, placeholder: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.lowercase(Locale.ROOT)) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = QwingColors.textMuted, fontSize = 13.sp) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = QwingColors.textPrimary,
            unfocusedTextColor = QwingColors.textPrimary,
            cursorColor = QwingColors.accent,
            focusedBorderColor = QwingColors.accent,
            unfocusedBorderColor = QwingColors.border,
        ),
    )
}
