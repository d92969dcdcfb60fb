/*
 * Shows a bubble announcing the clinic channel's next session. The main label holds the session
 * number and discipline, and the date and time are converted to Persian digits. The therapist name
 * comes from the session, or from the channel when the session's name is blank, and the bubble's
 * button calls onGoAppointments.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.velmenia.client.ui.ChannelSource
import ir.velmenia.client.util.TehranUtils

// List item announcing the clinic channel's next session.
internal class ClinicNextSessionItem(
    private val source: ChannelSource,
    private val onGoAppointments: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Precondition: source must be a Clinic whose channel has a nextSession; otherwise the
        // cast or the non-null assertion throws while composing.
        val nextSession = (source as ChannelSource.Clinic).channel.nextSession!!
        val date = TehranUtils.toPersianDigits(nextSession.scheduledDate)
        val time = TehranUtils.toPersianDigits(nextSession.scheduledTime)
        val primaryLabel = "جلسه شماره " + TehranUtils.toPersianDigits(nextSession.sessionNumber) + " (" + disciplineFa(nextSession.discipline) + ")"
        ChannelInfoBubble(
          "اطلاعیه نوبت پیش\u200cرو",
          primaryLabel,
          "تاریخ " + date + " ساعت " + time + " با " + (
            if (nextSession.therapistName.isBlank()) source.channel.therapistName else nextSession.therapistName
          ),
          "مشاهده تقویم جلسات",
          onGoAppointments,
        )
    }
}
