/*
 * Enumerates three tab values: CHANNEL, APPOINTMENTS and PROGRESS, with no further behavior.
 */
package ir.velmenia.client.ui

enum class MainTab { CHANNEL, APPOINTMENTS, PROGRESS }
