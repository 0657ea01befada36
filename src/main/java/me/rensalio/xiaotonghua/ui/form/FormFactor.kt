package me.rensalio.xiaotonghua.ui.form

/**
 * Form factor detection. Always phone shell.
 */
object FormFactor {
    /**
     * Fixed at false, so any branch keyed on this flag always takes the phone path.
     */
    val isTablet: Boolean = false
}
