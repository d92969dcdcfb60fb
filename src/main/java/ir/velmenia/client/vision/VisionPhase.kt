/*
 * Maps the engine's integer phase codes to enum values; any unknown code, such as 9, resolves to
 * CALIBRATING.
 */
package ir.velmenia.client.vision

/**
 * فاز state-machine ماژول Vision.
 */
enum class VisionPhase(val code: Int) {
    CALIBRATING(0),
    READY_START(1),
    MOVING_TO_TARGET(2),
    HOLDING_PEAK(3),
    RETURNING(4),
    COMPLETED(5);

    companion object {
        fun fromCode(code: Int): VisionPhase = entries.firstOrNull { it.code == code } ?: CALIBRATING
    }
}
