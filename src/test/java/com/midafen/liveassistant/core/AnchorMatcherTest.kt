/*
 * Checks how AnchorMatcher reads prices and binds lines. extractNumbers turns prices written with
 * 块 into decimals, counts each price once and drops leading and trailing zeros. bind pairs each
 * script line with the first anchor whose label shares a number with it.
 */
package com.midafen.liveassistant.core

import org.junit.Assert.assertEquals
import org.junit.Test

class AnchorMatcherTest {

    private fun anchor(id: String, label: String) = UserAnchor(id, label, 0f, 0f)

    @Test
    fun spokenPriceCountsOnceWithoutItsInnerNumbers() {
        // 29块9 reads as 29.9 alone, not as 29 and 9 as well, while 3次 still yields 3.
        assertEquals(listOf("29.9", "99", "3"), AnchorMatcher.extractNumbers("29块9 洗剪吹，99块 3次卡"))
        assertEquals(listOf("42.9", "30"), AnchorMatcher.extractNumbers("42.9 元，满30减"))
    }

    @Test
    fun zerosOnEitherSideNameTheSameNumber() {
        for (text in listOf("29块9", "29.9", "29.90", "029.9", "029块90")) {
            assertEquals(text, listOf("29.9"), AnchorMatcher.extractNumbers(text))
        }
        assertEquals(listOf("99"), AnchorMatcher.extractNumbers("99块"))
        assertEquals(listOf("99"), AnchorMatcher.extractNumbers("99.00"))
        assertEquals(listOf("0.5"), AnchorMatcher.extractNumbers("0.50"))
    }

    @Test
    fun lineBindsToFirstAnchorSharingANumber() {
        val anchors = listOf(anchor("a", "42.9"), anchor("b", "洗剪吹 29.90"), anchor("c", "29.9"))
        // Anchor b wins over c because it comes first, even though its label has other text and is
        // written 29.90.
        assertEquals(listOf("29块9 洗剪吹" to "b"), AnchorMatcher.bind(listOf("29块9 洗剪吹"), anchors))
    }

    @Test
    fun noNumberOnEitherSideBindsNothing() {
        assertEquals(emptyList<String>(), AnchorMatcher.extractNumbers("地址在下面"))
        val bound = AnchorMatcher.bind(listOf("地址在下面", "29块9"), listOf(anchor("a", "门口"), anchor("b", "88")))
        assertEquals(listOf("地址在下面" to "", "29块9" to ""), bound)
    }
}
