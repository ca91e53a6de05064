package com.android.mcm.interrupterconfig

/**
 * Delegates to sendIfFirmwareAtLeast11, so the firmware 1.1 check still applies.
 */
class VersionGatedSendInvoker(private val action: VersionGatedSendAction) : () -> Unit {
    override fun invoke() {
        invokeSendIfFirmware()
    }

    fun invokeSendIfFirmware() {
        action.sendIfFirmwareAtLeast11()
    }
}
