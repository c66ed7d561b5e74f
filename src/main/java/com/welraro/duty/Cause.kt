/*
 * Two failure causes, security and not-allowed, carrying no extra data.
 */
package com.welraro.duty

enum class Cause {
  SECURITY,
  NOT_ALLOWED,
}
