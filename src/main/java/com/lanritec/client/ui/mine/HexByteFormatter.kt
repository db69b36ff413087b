/*
 * Formats one byte as two lowercase hex digits, e.g. -1 gives ff.
 */
package com.lanritec.client.ui.mine

internal val hexByteFormatter = { byte: Byte -> "%02x".format(byte) }
