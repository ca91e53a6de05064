/*
 * Declares a Date subclass that only this module can construct, set to the time of construction.
 */
package com.android.mcm.interrupterconfig

import java.util.Date

class SyncedDate internal constructor() : Date()
