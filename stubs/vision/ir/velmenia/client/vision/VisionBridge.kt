/*
 * Stand-in for the native motion engine: in the full product VisionBridge is the JNI face of a
 * Rust library, which cannot be built or loaded here. This plain Kotlin object answers the same
 * calls. A session reads its VisionSpecDto, turns every push into the primary value its metric
 * names, runs the rep phase machine, keeps a running quality and the compensation guards, fills
 * the 14 feedback floats VisionEngineSession.decodeFeedback reads and finishes with the digest
 * JSON. Nothing is canned: every number comes from what was pushed in. The benchmark times the
 * six engines on generated movement. Compiled as the main source root stubs/vision.
 */
package ir.velmenia.client.vision

import ir.velmenia.client.data.remote.dto.BenchEngineResultDto
import ir.velmenia.client.data.remote.dto.BenchSuiteReportDto
import ir.velmenia.client.data.remote.dto.VisionPrimaryMetricDto
import ir.velmenia.client.data.remote.dto.VisionSpecDto
import ir.velmenia.client.util.TehranUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json

object VisionBridge {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val sessions = ConcurrentHashMap<Long, Engine>()
    private val nextHandle = AtomicLong(1L)

    /** The stand-in is plain Kotlin, so it is always there. */
    fun isNativeLoaded(): Boolean = true

    /** Returns 0, which callers treat as "no session", when the spec does not parse. */
    fun nativeCreateSession(specJson: String, sessionId: String, itemId: String, checkinDate: String): Long {
        val spec = runCatching { json.decodeFromString(VisionSpecDto.serializer(), specJson) }.getOrNull() ?: return 0L
        val handle = nextHandle.getAndIncrement()
        sessions[handle] = Engine(spec, sessionId, itemId, checkinDate)
        return handle
    }

    /** No ONNX runtime exists here, so -1 says the classifier was not loaded; scoring goes on without it. */
    fun nativeLoadOnnxClassifier(handle: Long, model: ByteArray): Int = -1

    fun nativeSetHudSkin(handle: Long, skin: Int) {
        sessions[handle]?.playSkin = skin == 1
    }

    fun nativeSetThermalLevel(handle: Long, level: Int) {
        sessions[handle]?.thermalLevel = level
    }

    fun nativePushPose(handle: Long, landmarks: FloatArray, timestampMs: Long, costMs: Float, out: FloatArray): Int =
        push(handle, out) { it.pushPose(landmarks, timestampMs, costMs) }

    fun nativePushHand(handle: Long, landmarks: FloatArray, isRight: Int, score: Float, timestampMs: Long, costMs: Float, out: FloatArray): Int =
        push(handle, out) { it.pushHand(landmarks, score, timestampMs, costMs) }

    fun nativePushFace(handle: Long, keyLandmarks: FloatArray, blendshapes: FloatArray, timestampMs: Long, costMs: Float, out: FloatArray): Int =
        push(handle, out) { it.pushFace(keyLandmarks, blendshapes, timestampMs, costMs) }

    fun nativePushAudio(handle: Long, pcm: ShortArray, count: Int, sampleRate: Int, timestampMs: Long, out: FloatArray): Int =
        push(handle, out) { it.pushAudio(pcm, count, sampleRate, timestampMs) }

    fun nativePushImu(handle: Long, ax: Float, ay: Float, az: Float, gx: Float, gy: Float, gz: Float, timestampMs: Long, out: FloatArray): Int =
        push(handle, out) { it.pushImu(ax, ay, az, gx, gy, gz, timestampMs) }

    fun nativePushTouch(handle: Long, x: Float, y: Float, pressure: Float, isDown: Int, timestampMs: Long, out: FloatArray): Int =
        push(handle, out) { it.pushTouch(x, y, isDown == 1, timestampMs) }

    // A push after destroy gets -1, so a capture thread that outlives its session reads defaults.
    private inline fun push(handle: Long, out: FloatArray, step: (Engine) -> Unit): Int {
        val engine = sessions[handle] ?: return -1
        synchronized(engine) {
            step(engine)
            engine.writeFeedback(out)
        }
        return 0
    }

    fun nativeFinishSession(handle: Long): String {
        val engine = sessions[handle] ?: return ""
        return synchronized(engine) { json.encodeToString(VisionDigestJson.serializer(), engine.digest()) }
    }

    fun nativeDestroySession(handle: Long) {
        sessions.remove(handle)
    }

    private fun runBenchSuiteJson(): String = json.encodeToString(BenchSuiteReportDto.serializer(), runSuite())

    /** The caller's Json decodes the report, as it would the native library's string. */
    fun runAllBenchmarks(json: Json): BenchSuiteReportDto? =
        runCatching { json.decodeFromString(BenchSuiteReportDto.serializer(), runBenchSuiteJson()) }.getOrNull()

    // ---- Benchmark: each engine runs BENCH_REPS generated reps through the real session path ----

    private class BenchCase(
        val modality: String,
        val labelFa: String,
        val kind: String,
        val landmarks: List<Int>,
        val start: Float,
        val target: Float,
    )

    private val benchCases = listOf(
        BenchCase("pose", "اسکلت بدن (۳۳ نقطه)", "joint_angle_3d", listOf(11, 13, 15), 170f, 90f),
        BenchCase("hand", "دست (۲۱ نقطه)", "normalized_distance", listOf(4, 8), 10f, 60f),
        BenchCase("face", "صورت و حالت‌های چهره", "oral_jaw_open", emptyList(), 5f, 60f),
        BenchCase("audio_dsp", "پردازش صدا", "loudness_db", emptyList(), 20f, 70f),
        BenchCase("imu", "حسگر حرکتی", "tilt_deg", emptyList(), 0f, 45f),
        BenchCase("touch", "ردیابی لمسی", "path_tracing", emptyList(), 0f, 50f),
    )
    private const val BENCH_REPS = 5
    private const val BENCH_HOLD_MS = 100
    private const val BENCH_FRAME_MS = 33L
    // A frame at 30 fps lasts 33 ms; the engine may take only a small share of it.
    private const val BENCH_P95_BUDGET_US = 5_000.0

    private fun runSuite(): BenchSuiteReportDto {
        val results = benchCases.map(::runBench)
        return BenchSuiteReportDto(
            suiteVersion = 1,
            platformArch = System.getProperty("os.arch").orEmpty(),
            totalDurationMs = results.sumOf { it.totalMs },
            allPassed = results.all { it.passed },
            results = results,
        )
    }

    private fun runBench(case: BenchCase): BenchEngineResultDto {
        val spec = VisionSpecDto(
            modality = case.modality,
            targetReps = BENCH_REPS,
            holdMs = BENCH_HOLD_MS,
            primaryMetric = VisionPrimaryMetricDto(
                kind = case.kind, landmarks = case.landmarks,
                startAngleDeg = case.start, targetAngleDeg = case.target, toleranceDeg = 8f,
            ),
        )
        val handle = nativeCreateSession(json.encodeToString(VisionSpecDto.serializer(), spec), "bench-${case.modality}", "bench", "")
        val out = FloatArray(14)
        val pose = FloatArray(33 * 4)
        val hand = FloatArray(21 * 3)
        val faceKeys = floatArrayOf(0.5f, 0.5f, 0f, 0.5f, 0.8f, 0f, 0.3f, 0.5f, 0f, 0.7f, 0.5f, 0f)
        val blend = FloatArray(8)
        val pcm = ShortArray(1024)
        val times = ArrayList<Long>()
        var ts = 0L
        repeat(BENCH_REPS) {
            for ((v, returning) in benchTrack(case.start, case.target)) {
                ts += BENCH_FRAME_MS
                // Input is generated before the clock starts, so only the engine's work is timed.
                when (case.modality) {
                    "pose" -> placeJoint(pose, case.landmarks, v)
                    "hand" -> placeHand(hand, v)
                    "face" -> blend[0] = v / 100f
                    "audio_dsp" -> fillTone(pcm, v)
                }
                val tilt = Math.toRadians(v.toDouble())
                val t0 = System.nanoTime()
                when (case.modality) {
                    "pose" -> nativePushPose(handle, pose, ts, 0f, out)
                    "hand" -> nativePushHand(handle, hand, 1, 1f, ts, 0f, out)
                    "face" -> nativePushFace(handle, faceKeys, blend, ts, 0f, out)
                    "audio_dsp" -> nativePushAudio(handle, pcm, pcm.size, 16_000, ts, out)
                    "imu" -> nativePushImu(handle, 0f, (9.81 * sin(tilt)).toFloat(), (9.81 * cos(tilt)).toFloat(), 0f, 0f, 0f, ts, out)
                    // A touch rep is one stroke: the finger lifts on the way back.
                    else -> nativePushTouch(handle, 0.1f + v / 100f, 0.5f, 1f, if (returning) 0 else 1, ts, out)
                }
                times += System.nanoTime() - t0
            }
        }
        val digest = json.decodeFromString(VisionDigestJson.serializer(), nativeFinishSession(handle))
        nativeDestroySession(handle)
        val totalNs = times.sum().toDouble()
        val p95Us = times.sorted()[((times.size - 1) * 0.95).toInt()] / 1_000.0
        val observed = digest.completedReps
        return BenchEngineResultDto(
            id = "bench_${case.modality}",
            labelFa = case.labelFa,
            modality = case.modality,
            iterations = times.size,
            totalMs = totalNs / 1e6,
            avgUs = totalNs / times.size / 1e3,
            p95Us = p95Us,
            throughputOpsSec = if (totalNs > 0) times.size / (totalNs / 1e9) else 0.0,
            observedReps = observed,
            accuracyScore = (100 - 100 * abs(observed - BENCH_REPS) / BENCH_REPS).coerceIn(0, 100),
            passed = observed == BENCH_REPS && p95Us < BENCH_P95_BUDGET_US,
            notes = "${TehranUtils.toPersianDigits(observed)} از ${TehranUtils.toPersianDigits(BENCH_REPS)} تکرار شناخته شد",
        )
    }

    /** One rep: rest at start, four steps out, a hold a little longer than hold_ms, back to start. */
    private fun benchTrack(start: Float, target: Float): List<Pair<Float, Boolean>> {
        val ramp = (1..4).map { start + (target - start) * it / 4f }
        val holdFrames = (BENCH_HOLD_MS / BENCH_FRAME_MS).toInt() + 2
        return List(2) { start to false } + ramp.map { it to false } + List(holdFrames) { target to false } +
            ramp.reversed().drop(1).map { it to true } + List(2) { start to true }
    }

    /** The middle landmark is the vertex; the first points straight up and the last is turned by [angleDeg]. */
    private fun placeJoint(lm: FloatArray, ids: List<Int>, angleDeg: Float) {
        val a = Math.toRadians(angleDeg.toDouble())
        fun put(i: Int, x: Double, y: Double) {
            lm[i * 4] = x.toFloat()
            lm[i * 4 + 1] = y.toFloat()
            lm[i * 4 + 3] = 1f
        }
        put(ids[1], 0.5, 0.5)
        put(ids[0], 0.5, 0.2)
        put(ids[2], 0.5 + 0.3 * sin(a), 0.5 - 0.3 * cos(a))
    }

    // Wrist (0) to middle knuckle (9) is 0.2, the hand's size; thumb (4) and index (8) tips sit v % of it apart.
    private fun placeHand(lm: FloatArray, v: Float) {
        lm[0] = 0.5f; lm[1] = 0.8f
        lm[9 * 3] = 0.5f; lm[9 * 3 + 1] = 0.6f
        lm[4 * 3] = 0.4f; lm[4 * 3 + 1] = 0.4f
        lm[8 * 3] = 0.4f + v / 100f * 0.2f; lm[8 * 3 + 1] = 0.4f
    }

    // A 440 Hz tone whose level is v dB above the 16-bit floor, the scale the engine measures in.
    private fun fillTone(pcm: ShortArray, v: Float) {
        val amp = 32768.0 * 10.0.pow((v - 96.0) / 20.0) * sqrt(2.0)
        for (i in pcm.indices) pcm[i] = (amp * sin(2 * PI * 440 * i / 16_000)).toInt().toShort()
    }
}

/**
 * One exercise session. Units of the primary value: degrees for joint angles and tilt, percent of
 * the body part's size for distances, percent for blendshapes and traced path, dB above the 16-bit
 * floor for loudness and Hz for pitch; start_angle_deg and target_angle_deg are read in those
 * units.
 */
private class Engine(
    private val spec: VisionSpecDto,
    private val sessionId: String,
    private val itemId: String,
    private val checkinDate: String,
) {
    private val metric = spec.primaryMetric ?: VisionPrimaryMetricDto()
    var playSkin = spec.hudDefault == "play"
    var thermalLevel = 0

    private val start = metric.startAngleDeg
    // A spec without a range gets 100 units in its direction, so the machine still has a target.
    private val span = (metric.targetAngleDeg - metric.startAngleDeg).let {
        if (abs(it) > 1e-3f) it else if (metric.direction == "decrease") -100f else 100f
    }
    // Within tolerance of an end counts as being there.
    private val tolFrac = (metric.toleranceDeg / abs(span)).coerceIn(0.02f, 0.45f)

    private var phase = VisionPhase.CALIBRATING
    private var reps = 0
    private var value = 0f
    private var progress = 0f
    private var holdProgress = 0f
    private var confident = false
    private var warning = -1
    private var cursorX = 0.5f
    private var cursorY = 0.5f
    private var costMs = 0f
    private var holdStart = 0L
    private var holdTotalMs = 0L
    private var holds = 0
    private var qualitySum = 0L
    private var qualityFrames = 0
    private var romPeak = 0f
    private var firstTs = -1L
    private var lastTs = 0L
    private val guardOn = BooleanArray(spec.compensationGuards.size)
    private val guardBaseline = FloatArray(spec.compensationGuards.size) { Float.NaN }
    private val compensations = LinkedHashMap<String, Int>()
    private var strokeLength = 0f
    private var lastTouchX = Float.NaN
    private var lastTouchY = 0f

    fun pushPose(lm: FloatArray, ts: Long, cost: Float) {
        fun visible(i: Int) = i in 0 until 33 && lm[i * 4 + 3] >= spec.minConfidence
        val ids = metric.landmarks
        val ok = ids.size >= 2 && ids.all(::visible)
        // Shoulder width (11-12) is the body's size for distance metrics.
        val scale = if (visible(11) && visible(12)) dist(lm, 4, 11, 12) else 0.25f
        warning = checkGuards(lm, ::visible)
        val anchor = spec.playTarget?.anchorLandmark ?: 15
        if (visible(anchor)) { cursorX = lm[anchor * 4]; cursorY = lm[anchor * 4 + 1] }
        step(if (ok) geometry(lm, 4, ids, scale) else value, ok, ts, cost)
    }

    fun pushHand(lm: FloatArray, score: Float, ts: Long, cost: Float) {
        val ids = metric.landmarks.filter { it in 0 until 21 }.ifEmpty { listOf(4, 8) }
        warning = -1
        cursorX = lm[8 * 3]; cursorY = lm[8 * 3 + 1]
        // Wrist (0) to middle knuckle (9) is the hand's size.
        step(geometry(lm, 3, if (ids.size >= 2) ids else listOf(4, 8), dist(lm, 3, 0, 9)), score >= spec.minConfidence, ts, cost)
    }

    // Key landmarks: 0 nose tip, 1 chin, 2 and 3 the cheeks. Blendshapes in CameraPoseAnalyzer's order.
    fun pushFace(key: FloatArray, blend: FloatArray, ts: Long, cost: Float) {
        val k = metric.kind
        val v = when {
            "pucker" in k -> max(blend[1], blend[2]) * 100f
            "smile" in k -> (blend[3] + blend[4]) * 50f
            "cheek" in k -> blend[5] * 100f
            "brow" in k -> blend[6] * 100f
            "blink" in k -> blend[7] * 100f
            // Nose to chin against face width: tucking the chin shortens it.
            "chin" in k || "cervical" in k -> dist(key, 3, 0, 1) / dist(key, 3, 2, 3).coerceAtLeast(1e-4f) * 100f
            else -> blend[0] * 100f
        }
        warning = -1
        cursorX = key[0]; cursorY = key[1]
        step(v, true, ts, cost)
    }

    fun pushAudio(pcm: ShortArray, count: Int, rate: Int, ts: Long) {
        val n = count.coerceIn(0, pcm.size)
        var sum = 0.0
        for (i in 0 until n) sum += pcm[i].toDouble() * pcm[i]
        val rms = if (n == 0) 0.0 else sqrt(sum / n)
        val db = if (rms < 1.0) 0f else (20 * log10(rms / 32768.0) + 96).toFloat().coerceAtLeast(0f)
        val v = if ("pitch" in metric.kind) {
            // Zero crossings of a voiced block give its pitch; an unvoiced block has none.
            var crossings = 0
            for (i in 1 until n) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++
            if (db < 30f) 0f else crossings * rate / (2f * n)
        } else db
        warning = -1
        step(v, n > 0, ts, 0f)
        cursorX = 0.5f; cursorY = 1f - progress
    }

    fun pushImu(ax: Float, ay: Float, az: Float, gx: Float, gy: Float, gz: Float, ts: Long) {
        val g = sqrt(ax * ax + ay * ay + az * az)
        // Tilt is the angle between gravity and the screen's normal: 0 flat, 90 upright.
        val tilt = if (g < 1e-3f) 0f else Math.toDegrees(acos((az / g).coerceIn(-1f, 1f).toDouble())).toFloat()
        cursorX = (0.5f - ax / 9.81f * 0.5f).coerceIn(0f, 1f)
        cursorY = (0.5f + ay / 9.81f * 0.5f).coerceIn(0f, 1f)
        warning = -1
        // A fast spin (over 3 rad/s) is a jerk, not a controlled movement.
        step(tilt, g > 1f, ts, 0f, penalty = if (sqrt(gx * gx + gy * gy + gz * gz) > 3f) 25 else 0)
    }

    fun pushTouch(x: Float, y: Float, down: Boolean, ts: Long) {
        if (down) {
            if (!lastTouchX.isNaN()) strokeLength += hypot(x - lastTouchX, y - lastTouchY)
            lastTouchX = x; lastTouchY = y
        } else {
            // Lifting the finger ends the stroke, which is the way back to the start.
            strokeLength = 0f
            lastTouchX = Float.NaN
        }
        cursorX = x; cursorY = y
        warning = -1
        step(strokeLength * 100f, true, ts, 0f)
    }

    private fun step(v: Float, ok: Boolean, ts: Long, cost: Float, penalty: Int = 0) {
        costMs = cost
        confident = ok
        if (firstTs < 0) firstTs = ts
        lastTs = ts
        // An unsure frame changes nothing: the phase waits for the next clear one.
        if (!ok) return
        value = v
        progress = ((v - start) / span).coerceIn(0f, 1f)
        romPeak = max(romPeak, abs(v - start))
        val atTarget = progress >= 1f - tolFrac
        val atStart = progress <= tolFrac
        when (phase) {
            VisionPhase.CALIBRATING -> if (atStart) phase = VisionPhase.READY_START
            VisionPhase.READY_START -> if (!atStart) phase = VisionPhase.MOVING_TO_TARGET
            VisionPhase.MOVING_TO_TARGET ->
                if (atTarget) {
                    phase = VisionPhase.HOLDING_PEAK
                    holdStart = ts
                } else if (atStart) {
                    // Back at the start without reaching the target: not a rep.
                    phase = VisionPhase.READY_START
                }
            VisionPhase.HOLDING_PEAK ->
                if (ts - holdStart >= spec.holdMs) {
                    holdTotalMs += ts - holdStart
                    holds++
                    phase = VisionPhase.RETURNING
                } else if (!atTarget) {
                    // Left the target too early: the hold starts over on the next arrival.
                    phase = VisionPhase.MOVING_TO_TARGET
                }
            VisionPhase.RETURNING, VisionPhase.COMPLETED -> Unit
        }
        // The frame that ends a hold can already be back at the start (a lifted finger), so the
        // return is checked after the hold, not only on the next frame.
        if (phase == VisionPhase.RETURNING && atStart) {
            reps++
            phase = if (spec.targetReps > 0 && reps >= spec.targetReps) VisionPhase.COMPLETED else VisionPhase.READY_START
        }
        holdProgress = when (phase) {
            VisionPhase.HOLDING_PEAK -> if (spec.holdMs <= 0) 1f else ((ts - holdStart).toFloat() / spec.holdMs).coerceIn(0f, 1f)
            VisionPhase.RETURNING, VisionPhase.COMPLETED -> 1f
            else -> 0f
        }
        // Only frames of the movement itself are scored: 100, less 45 while a guard is broken.
        if (phase == VisionPhase.MOVING_TO_TARGET || phase == VisionPhase.HOLDING_PEAK || phase == VisionPhase.RETURNING) {
            qualitySum += (100 - (if (warning >= 0) 45 else 0) - penalty).coerceAtLeast(0)
            qualityFrames++
        }
    }

    /** Index of the first broken guard, or -1. A guard breaks when its segment tilts past max_deviation_deg from where it was at the start. */
    private fun checkGuards(lm: FloatArray, visible: (Int) -> Boolean): Int {
        var first = -1
        spec.compensationGuards.forEachIndexed { g, guard ->
            val ids = guard.landmarks
            val broken = ids.size >= 2 && visible(ids[0]) && visible(ids[1]) && run {
                val tilt = Math.toDegrees(
                    atan2((lm[ids[1] * 4 + 1] - lm[ids[0] * 4 + 1]).toDouble(), (lm[ids[1] * 4] - lm[ids[0] * 4]).toDouble()),
                ).toFloat()
                // The reference follows the patient while at rest, so a shoulder line and a trunk line are judged alike.
                if (guardBaseline[g].isNaN() || phase == VisionPhase.CALIBRATING || phase == VisionPhase.READY_START) guardBaseline[g] = tilt
                abs(((tilt - guardBaseline[g]) + 540f) % 360f - 180f) > guard.maxDeviationDeg
            }
            if (broken && !guardOn[g]) {
                val id = guard.id.ifBlank { guard.kind }
                compensations[id] = (compensations[id] ?: 0) + 1
            }
            guardOn[g] = broken
            if (broken && first < 0) first = g
        }
        return first
    }

    private fun quality(): Int = if (qualityFrames == 0) 0 else (qualitySum / qualityFrames).toInt()

    fun writeFeedback(out: FloatArray) {
        val zone = spec.playTarget?.targetZoneNorm ?: listOf(0.5f, 0.25f, 0.16f)
        val hit = zone.size >= 3 && hypot(cursorX - zone[0], cursorY - zone[1]) <= zone[2]
        // A hot device or slow models ask the camera for fewer frames.
        val fps = when {
            thermalLevel >= 2 || costMs > 50f -> 15
            thermalLevel == 1 || costMs > 30f -> 20
            else -> 30
        }
        val q = quality()
        val values = floatArrayOf(
            phase.code.toFloat(), reps.toFloat(), spec.targetReps.toFloat(), value, progress, holdProgress,
            q.toFloat(), warning.toFloat(), if (confident) 1f else 0f, cursorX, cursorY, if (hit) 1f else 0f,
            // No form classifier is loaded here (nativeLoadOnnxClassifier refuses), so its
            // probability stays at the "no classifier" value.
            fps.toFloat(), 1f,
        )
        values.copyInto(out, 0, 0, minOf(values.size, out.size))
    }

    fun digest(): VisionDigestJson = VisionDigestJson(
        clientSessionId = sessionId,
        exerciseItemId = itemId,
        checkinDate = checkinDate,
        hudModeUsed = if (playSkin) "play" else "coach",
        modalityUsed = spec.modality,
        targetReps = spec.targetReps,
        completedReps = reps,
        validHoldMsAvg = if (holds == 0) 0 else (holdTotalMs / holds).toInt(),
        formQualityScore = quality(),
        romPeakDeg = romPeak,
        compensationCounts = compensations.toMap(),
        durationActiveSec = if (firstTs < 0) 0 else ((lastTs - firstTs) / 1000).toInt(),
        completed = spec.targetReps > 0 && reps >= spec.targetReps,
    )
}

private fun dist(a: FloatArray, stride: Int, i: Int, j: Int): Float {
    val dx = a[i * stride] - a[j * stride]
    val dy = a[i * stride + 1] - a[j * stride + 1]
    val dz = a[i * stride + 2] - a[j * stride + 2]
    return sqrt(dx * dx + dy * dy + dz * dz)
}

/** Three landmarks: the angle at the middle one. Two: their distance as a percent of [scale]. */
private fun geometry(a: FloatArray, stride: Int, ids: List<Int>, scale: Float): Float {
    if (ids.size < 3) return dist(a, stride, ids[0], ids[1]) / scale.coerceAtLeast(1e-4f) * 100f
    val (i, j, k) = ids
    var dot = 0f
    for (c in 0..2) dot += (a[i * stride + c] - a[j * stride + c]) * (a[k * stride + c] - a[j * stride + c])
    val norm = dist(a, stride, i, j) * dist(a, stride, k, j)
    return if (norm < 1e-8f) 0f else Math.toDegrees(acos((dot / norm).coerceIn(-1f, 1f).toDouble())).toFloat()
}
