package com.renmerix.tv

/**
 * Helper callback to call showUI on the activity
 */
internal class ShowUiCallback(private val activity: MainActivity) : () -> Unit {
    /**
     * Lets code that expects a plain () -> Unit function trigger showUI() on the activity.
     */
    override fun invoke() {
        activity.showUI()
    }
}
