/*
 * Declares an empty class that only code in this module can construct.
 */
package com.android.mcm.interrupterconfig

class ConstantsHolder internal constructor()
