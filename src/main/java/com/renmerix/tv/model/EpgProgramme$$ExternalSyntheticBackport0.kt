/*
 * Declares an empty class carrying no fields, methods or state.
 */
package com.renmerix.tv.model

class `EpgProgramme$$ExternalSyntheticBackport0` {
}
