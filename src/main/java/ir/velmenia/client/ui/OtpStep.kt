/*
 * Enumerates two step values, PHONE and CODE, declared in that order.
 */
package ir.velmenia.client.ui

enum class OtpStep { PHONE, CODE }
