package ir.velmenia.client.vision

/**
 * فیدبک فریم — یک struct کوچک که هر فریم از موتور برمی‌گردد.
 */
data class VisionFrameFeedback(
    val phase: VisionPhase = VisionPhase.CALIBRATING,
    val repsCompleted: Int = 0,
    val repsTarget: Int = 10,
    val primaryValue: Float = 0f,
    val targetProgress01: Float = 0f,
    val holdProgress01: Float = 0f,
    val qualityScoreRunning: Int = 0,
    val activeWarningIdx: Int = -1,
    val confidenceOk: Boolean = false,
    val playCursorX: Float = 0.5f,
    val playCursorY: Float = 0.5f,
    val playTargetHit: Boolean = false,
    val recommendedFps: Int = 30,
    val classifierQualityProb: Float = 1f,
)
