/*
 * Disposable effect result whose dispose does nothing, for effects with nothing to undo.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
