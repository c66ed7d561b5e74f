package com.welraro.duty

/** Kinds of failure. */
enum class FailKind { NET, AUTH, MISSING, LOCAL }
