package ir.velmenia.client.vision

/**
 * What the camera saw in one processed frame, for drawing the mesh and for the arcade page. Pose
 * points are (x, y, visibility) triples, hand and face points (x, y) pairs, all normalised to the
 * frame. The defaults are an empty snapshot, shown before the first frame.
 */
class CameraOverlaySnapshot(
    val posePoints3d: FloatArray? = null,
    val handsPoints2d: List<FloatArray> = emptyList(),
    val facePoints2d: FloatArray? = null,
    val faceBlendshapes: FloatArray? = null,
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,
    val activePointCount: Int = 0,
)
