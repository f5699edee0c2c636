/*
 * Function object that accepts a Boolean argument, ignores it and returns Unit.
 */
package com.renmerix.tv

private object PlaylistSuccessBooleanNoOp : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
