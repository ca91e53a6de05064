/*
 * Wraps a SaveThPrefsAction so that calling this object runs its save.
 */
package com.android.mcm.interrupterconfig

internal class SaveThPrefsRef(private val action: SaveThPrefsAction) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.save()
}
