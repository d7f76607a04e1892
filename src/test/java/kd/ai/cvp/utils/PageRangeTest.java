/*
 * Tests CommonUtil.validAndGetInputPages, which adds the pages a range string names to the given
 * set and throws KDBizException when the string is malformed.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.Test;

/** The page-range syntax that extraction and classification requests are checked against. */
class PageRangeTest {

    @Test
    void rangesAndSinglePagesWithEitherComma() {
        Set<Integer> pages = new TreeSet<>();
        CommonUtil.validAndGetInputPages(pages, "1\uff0c3-5, 8");
        assertEquals(Set.of(1, 3, 4, 5, 8), pages);
    }

    @Test
    void malformedRangesAreRefused() {
        for (String bad : new String[]{"", "1,2,", "1,,2", "5-5", "3-", "1-2-3", "1-123456", "x", "0", "a-3", "1234567890123"}) {
            assertThrows(KDBizException.class, () -> CommonUtil.validAndGetInputPages(new TreeSet<>(), bad), bad);
            // The overload with a third argument of 10 must refuse the same strings.
            assertThrows(KDBizException.class, () -> CommonUtil.validAndGetInputPages(new TreeSet<>(), bad, 10), bad);
        }
    }
}
