/*
 * A disposal result that does nothing, for effects needing no cleanup.
 */
package com.lanritec.client.ui.mine

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
