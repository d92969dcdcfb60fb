/*
 * Wraps either a clinic channel or a standalone public plan DTO; being sealed, exhaustive `when`
 * expressions must cover both cases.
 */
package ir.velmenia.client.ui

import ir.velmenia.client.data.remote.dto.ClientChannelDto
import ir.velmenia.client.data.remote.dto.StandalonePublicPlanDto

sealed class ChannelSource {
    data class Clinic(val channel: ClientChannelDto) : ChannelSource()
    data class Standalone(val plan: StandalonePublicPlanDto) : ChannelSource()
}
