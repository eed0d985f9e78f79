/*
 * Checks ApiModelOutline's wrappers by their results. A notification channel keeps its id, name
 * and importance. Priority queues order by the given comparator, or naturally when it is null. A
 * spliterator visits list items in order. A delegate-last class loader keeps the given parent.
 */
package com.google.firebase

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlineTest {
    @Test fun wrappers() {
        val channel = ApiModelOutline.createNotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH)
        assertEquals(listOf<Any>("news", "News", NotificationManager.IMPORTANCE_HIGH),
            listOf(channel.id, channel.name, channel.importance))

        val byLength = ApiModelOutline.createPriorityQueue<String>(compareBy { it.length }).apply { addAll(listOf("ccc", "a", "bb")) }
        // generateSequence stops at the first null, so polling drains the queue: "ccc", "a", "bb"
        // come out shortest first.
        assertEquals(listOf("a", "bb", "ccc"), generateSequence { byLength.poll() }.toList())
        val natural = ApiModelOutline.createPriorityQueue<Int>(null).apply { addAll(listOf(3, 1, 2)) }
        assertEquals(listOf(1, 2, 3), generateSequence { natural.poll() }.toList())

        val seen = mutableListOf<Int>()
        ApiModelOutline.getSpliterator(listOf(4, 5, 6)).forEachRemaining { seen += it }
        assertEquals(listOf(4, 5, 6), seen)

        val parent = javaClass.classLoader
        val loader = ApiModelOutline.createDelegateLastClassLoader("/nonexistent.dex", parent)
        assertSame(parent, loader.parent)
    }
}
