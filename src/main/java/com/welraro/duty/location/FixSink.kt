/*
 * Receives a location source's fixes, permission loss, failures and availability changes.
 */
package com.welraro.duty.location

import com.welraro.duty.RawFix

interface FixSink {
  fun fix(raw: RawFix)
  fun permissionMissing()
  fun sourceFailed(e: Exception)
  fun availability(available: Boolean)
}
