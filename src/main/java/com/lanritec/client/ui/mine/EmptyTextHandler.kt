/*
 * A text callback that ignores its input, leaving all state unchanged.
 */
package com.lanritec.client.ui.mine

private val EmptyTextHandler: (String) -> Unit = {}
