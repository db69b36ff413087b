/*
 * Formats a byte as two lowercase hex digits: 10 gives 0a and -1 gives ff.
 */
package com.lanritec.client.ui.auth

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
