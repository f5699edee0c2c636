/*
 * Function object that calls showUI on the MainActivity it was built with.
 */
package com.renmerix.tv

private class ShowUiAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showUI()
}
