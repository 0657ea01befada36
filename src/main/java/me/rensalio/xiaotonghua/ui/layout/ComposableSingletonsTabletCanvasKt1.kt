package me.rensalio.xiaotonghua.ui.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Empty box content lambda used by the tablet canvas. */
internal object `ComposableSingletons$TabletCanvasKt$1` : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(scope: BoxScope, composer: Composer, changed: Int) {
        // Nothing to draw: skip when unchanged, otherwise only emit trace markers
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The key and source label must match the singleton's composableLambdaInstance key
                // so traces line up.
                traceEventStart(
                    1254669016,
                    changed,
                    -1,
                    "me.rensalio.xiaotonghua.ui.layout.ComposableSingletons\$TabletCanvasKt.lambda-1.<anonymous> (TabletCanvas.kt:91)",
                )
            }
            // Start and end are checked separately, so a trace begun between them can still end
            // unbalanced.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
