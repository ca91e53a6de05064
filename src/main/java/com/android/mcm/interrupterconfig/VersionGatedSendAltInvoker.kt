package com.android.mcm.interrupterconfig

/**
 * Delegates to sendIfFirmwareAltAtLeast11, so the firmware 1.1 check still applies.
 */
class VersionGatedSendAltInvoker(private val action: VersionGatedSendAltAction) : () -> Unit {
    override fun invoke() {
        invokeSendAlt()
    }

    fun invokeSendAlt() {
        action.sendIfFirmwareAltAtLeast11()
    }
}
