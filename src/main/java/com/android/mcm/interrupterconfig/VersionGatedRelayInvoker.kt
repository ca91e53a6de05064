/*
 * Wraps a VersionGatedRelayAction; the firmware check and the relayOn value are evaluated on each
 * invoke, not at construction.
 */
package com.android.mcm.interrupterconfig

/**
 * Delegates to sendRelayIfFirmwareAtLeast11, so the firmware 1.1 check still applies.
 */
class VersionGatedRelayInvoker(private val action: VersionGatedRelayAction) : () -> Unit {
    override fun invoke() {
        invokeSendRelay()
    }

    fun invokeSendRelay() {
        action.sendRelayIfFirmwareAtLeast11()
    }
}
