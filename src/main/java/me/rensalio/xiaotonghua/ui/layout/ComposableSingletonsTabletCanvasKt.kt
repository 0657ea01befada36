package me.rensalio.xiaotonghua.ui.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$TabletCanvasKt` {
    /**
     * The cast is unchecked because composableLambdaInstance returns a generic lambda type; the
     * key matches the trace key in the lambda body.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: Function3<BoxScope, Composer, Int, Unit> =
        composableLambdaInstance(1254669016, false, `ComposableSingletons$TabletCanvasKt$1`)
            as Function3<BoxScope, Composer, Int, Unit>
}
