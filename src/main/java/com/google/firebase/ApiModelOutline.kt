/*
 * Exposes static functions that each pass their arguments unchanged to one platform constructor or
 * collection method and return the result, with no shared state and no required call order.
 */
package com.google.firebase

import android.app.NotificationChannel
import dalvik.system.DelegateLastClassLoader
import java.util.PriorityQueue
import java.util.Spliterator

/** Wrappers for API-level-specific constructors and methods. */
object ApiModelOutline {
  @JvmStatic fun noop() {}

  @JvmStatic
  fun createNotificationChannel(
    channelId: String,
    channelName: CharSequence?,
    importance: Int
  ): NotificationChannel {
    return NotificationChannel(channelId, channelName, importance)
  }

  @JvmStatic fun noopSecondary() {}

  @JvmStatic
  fun createDelegateLastClassLoader(dexPath: String, parent: ClassLoader?): DelegateLastClassLoader {
    // Boot classpath classes are found first, then classes in dexPath, and only then the parent
    // loader.
    return DelegateLastClassLoader(dexPath, parent)
  }

  @JvmStatic
  fun <T : Any?> getSpliterator(collection: Collection<T>): Spliterator<T> {
    return collection.spliterator()
  }

  @JvmStatic
  fun <T : Any?> createPriorityQueue(comparator: Comparator<in T>?): PriorityQueue<T> {
    // A null comparator makes the queue use natural ordering, so elements must then be Comparable.
    return PriorityQueue(comparator)
  }
}
