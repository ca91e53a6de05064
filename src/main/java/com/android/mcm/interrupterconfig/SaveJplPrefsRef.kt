/*
 * Wraps a SaveJplPrefsAction so that calling this object runs its save.
 */
package com.android.mcm.interrupterconfig

internal class SaveJplPrefsRef(private val action: SaveJplPrefsAction) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.save()
}
