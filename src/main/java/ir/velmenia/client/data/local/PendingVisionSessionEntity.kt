package ir.velmenia.client.data.local

/**
 * One locally queued vision session, with its payload kept as a JSON string.
 */
data class PendingVisionSessionEntity(
    val clientSessionId: String,
    val sourceKind: String,
    val targetId: String,
    val payloadJson: String,
    val createdAtEpochMs: Long,
)
