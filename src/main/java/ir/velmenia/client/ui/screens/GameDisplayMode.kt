/*
 * Ways a game screen can be laid out, chosen per game spec.
 */
package ir.velmenia.client.ui.screens

enum class GameDisplayMode {
    AR_OVERLAY,
    FULLSCREEN_PIP,
    SENSOR_FULLSCREEN
}
