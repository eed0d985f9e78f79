/*
 * Gives any object a log tag built from its runtime class's simple name.
 */
package com.news.receipt

import java.util.Objects

val Objects.TAG: String
    get() = this.javaClass.simpleName + ":------->"

val Any.TAG: String
    get() = this.javaClass.simpleName + ":------->"
