/*
 * Hooks into Expo's application lifecycle. On app creation, in the main process only, it starts
 * logging, registers visibility tracking, and sends a HELLO command to the duty service.
 */
package com.welraro.duty

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/**
 * يسجّل لدى Expo مراقباً لإنشاء التطبيق يهيّئ السجلّ وتتبّع الرؤية.
 */
class CourierDutyPackage : Package {
  override fun createApplicationLifecycleListeners(
    context: Context,
  ): List<ApplicationLifecycleListener> = listOf(Lifecycle)

  private object Lifecycle : ApplicationLifecycleListener {
    override fun onCreate(application: Application) {
      // في العملية الرئيسية فقط.
      if (!DutyProcess.isMain(application)) return
      DutyLog.init(application)
      // Registering first means the initial hidden report is sent before HELLO.
      AppVisibility.register(application)
      AppVisibility.tellDuty(application, "com.welraro.duty.HELLO")
    }
  }
}
