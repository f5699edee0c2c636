/*
 * Function object with no arguments that does nothing and returns Unit.
 */
package com.renmerix.tv

private object SetupRecyclerViewsNoOp : () -> Unit {
    override fun invoke() = Unit
}
