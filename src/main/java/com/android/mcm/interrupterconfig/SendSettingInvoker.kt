package com.android.mcm.interrupterconfig

/**
 * Delegates to sendSetting, which writes startDate without zone conversion.
 */
class SendSettingInvoker(private val action: SendSettingAction) : () -> Unit {
    override fun invoke() {
        invokeSendSetting()
    }

    fun invokeSendSetting() {
        action.sendSetting()
    }
}
