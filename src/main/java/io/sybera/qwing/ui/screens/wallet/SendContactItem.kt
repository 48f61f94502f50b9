/*
 * Draws one contact pill in a lazy list, reading the entry at the given index from items. A tap
 * writes into two MutableState holders shared with the caller: the selected contact id and the
 * recipient address. The same selected id is read back during composition to choose border,
 * background and name style, so the highlight follows the tap. The class keeps no state of its
 * own.
 */
package io.sybera.qwing.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.theme.QwingColors

/**
 * 송금 시트 내 연락처 항목 pill.
 *
 * 이름 앞에 원형 아바타(이니셜)를 표시하고, 탭 시 [toAddress] 를 연락처 주소로 채운다.
 *
 * @property items 표시할 지갑 연락처 목록.
 * @property selectedContactId 현재 선택된 연락처 ID.
 * @property toAddress 선택 시 채울 주소 입력 상태.
 */
internal class SendContactItem(
    private val items: List<ContactWalletEntry>,
    private val selectedContactId: MutableState<String?>,
    private val toAddress: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items; an out-of-range index throws rather than showing an
        // empty pill.
        val entry = items[index]
        // Reading selectedContactId.value here makes this item recompose whenever the selection
        // changes, including when another pill is tapped.
        val selected = selectedContactId.value == entry.contactId
        val baseBorder = if (selected) QwingColors.accent else QwingColors.border
        val baseBg = if (selected) QwingColors.accentBg else QwingColors.bgElevated
        // 이름 첫 글자 (한국어/영문 모두 처리)
        val initial = entry.displayName.firstOrNull()?.toString()?.uppercase() ?: "?"
        // The name style uses the same selected flag as the border and background, so all three
        // switch together.
        val nameFontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        val nameColor = if (selected) QwingColors.accent else QwingColors.textPrimary
        // 원형 아바타 배경
        val avatarBg = QwingColors.accent.copy(alpha = 0.15f)

        // The clip comes before background and clickable so the fill and the touch ripple keep the
        // rounded corners; the padding comes after clickable so the padded area also responds to
        // taps.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, baseBorder, RoundedCornerShape(12.dp))
                .background(baseBg)
                .clickable {
                    // 연락처 선택 + 주소 자동 채움
                    selectedContactId.value = entry.contactId
                    // This replaces whatever address was already in the input, including text
                    // typed by hand.
                    toAddress.value = entry.address
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 이니셜 원형 아바타
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(avatarBg),
                contentAlignment = Alignment.Center,
            ) {
                // The initial is the uppercased first character of the display name, for example
                // "alice" gives "A"; an empty name gives "?".
                Text(
                    text = initial,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                    color = QwingColors.accent,
                )
            }
            // The spacer keeps an 8dp gap between the avatar and the name.
            Spacer(Modifier.width(8.dp))
            // The name is drawn in bodySmall with only the weight overridden by the selection
            // state.
            Text(
                text = entry.displayName,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = nameFontWeight),
                color = nameColor,
            )
        }
    }
}
