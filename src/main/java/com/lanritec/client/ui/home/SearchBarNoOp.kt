/*
 * Zero-argument callback that does nothing when invoked, kept as one shared instance.
 */
package com.lanritec.client.ui.home

private object SearchBarNoOp : () -> Unit {
    override fun invoke() {
    }
}
