/*
 * Function object that accepts an Int argument, ignores it and returns Unit.
 */
package com.renmerix.tv

private object SearchIndexNoOp : (Int) -> Unit {
    override fun invoke(p1: Int) = Unit
}
