package ir.velmenia.client.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import ir.velmenia.client.vision.CameraOverlaySnapshot

// Bone pairs of MediaPipe's 33-point body: shoulders, arms, trunk, legs and the hands' index line.
private val PoseBones = intArrayOf(
    11, 12, 11, 13, 13, 15, 12, 14, 14, 16, 15, 19, 16, 20,
    11, 23, 12, 24, 23, 24, 23, 25, 25, 27, 24, 26, 26, 28,
)

// Bone pairs of the 21-point hand: the palm and each finger from its knuckle to its tip.
private val HandBones = intArrayOf(
    0, 1, 1, 2, 2, 3, 3, 4, 0, 5, 5, 6, 6, 7, 7, 8, 5, 9, 9, 10, 10, 11, 11, 12,
    9, 13, 13, 14, 14, 15, 15, 16, 13, 17, 0, 17, 17, 18, 18, 19, 19, 20,
)

/**
 * Draws one snapshot's landmarks over a camera preview shown with FILL_CENTER: the frame is
 * scaled to cover the canvas and centred, the mapping the preview itself uses, so the mesh sits
 * on the body. The body is drawn in bodyColor; hands and face points in detailColor. Only pose
 * points at visibility 0.35 or above are drawn. mirrorX flips the mesh for a preview that is
 * mirrored while the analysed frames were not.
 */
fun DrawScope.drawMultiModalMeshOverlay(
    snap: CameraOverlaySnapshot,
    bodyColor: Color,
    detailColor: Color,
    mirrorX: Boolean,
) {
    if (snap.frameWidth <= 0 || snap.frameHeight <= 0) return
    val fw = snap.frameWidth.toFloat()
    val fh = snap.frameHeight.toFloat()
    val scale = maxOf(size.width / fw, size.height / fh)
    val offX = (size.width - fw * scale) / 2f
    val offY = (size.height - fh * scale) / 2f
    fun map(nx: Float, ny: Float) = Offset((if (mirrorX) 1f - nx else nx) * fw * scale + offX, ny * fh * scale + offY)
    val bone = 3.dp.toPx()

    snap.posePoints3d?.let { p ->
        val count = p.size / 3
        fun seen(i: Int) = i < count && p[i * 3 + 2] >= 0.35f
        for (k in PoseBones.indices step 2) {
            val a = PoseBones[k]
            val b = PoseBones[k + 1]
            if (seen(a) && seen(b)) {
                drawLine(bodyColor, map(p[a * 3], p[a * 3 + 1]), map(p[b * 3], p[b * 3 + 1]), bone, StrokeCap.Round)
            }
        }
        for (i in 0 until count) if (seen(i)) drawCircle(bodyColor, bone * 1.4f, map(p[i * 3], p[i * 3 + 1]))
    }
    for (h in snap.handsPoints2d) {
        val count = h.size / 2
        for (k in HandBones.indices step 2) {
            val a = HandBones[k]
            val b = HandBones[k + 1]
            if (a < count && b < count) {
                drawLine(detailColor, map(h[a * 2], h[a * 2 + 1]), map(h[b * 2], h[b * 2 + 1]), bone * 0.7f, StrokeCap.Round)
            }
        }
        for (i in 0 until count) drawCircle(detailColor, bone, map(h[i * 2], h[i * 2 + 1]))
    }
    // The face has hundreds of points, so they are small, faint dots rather than a mesh.
    snap.facePoints2d?.let { f ->
        for (i in 0 until f.size / 2) drawCircle(detailColor.copy(alpha = 0.6f), bone * 0.4f, map(f[i * 2], f[i * 2 + 1]))
    }
}
