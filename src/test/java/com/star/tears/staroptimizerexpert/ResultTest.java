/*
 * Checks ResultActivity for each result type: the headline and body texts, which of the three
 * suggestion cards are hidden, how a cleaned size is written, and that each card starts its task.
 * Every screen is built from an intent carrying the int "resultType" and the long "cleanSize".
 */
package com.star.tears.staroptimizerexpert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.boost.BoostStartActivity;
import com.star.tears.staroptimizerexpert.clean.CleanStartActivity;
import com.star.tears.staroptimizerexpert.cpu.CpuListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    /**
     * cleanSize is a long parameter, so even a literal 0 is put as a long extra.
     */
    private ResultActivity open(int resultType, long cleanSize) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("resultType", resultType).putExtra("cleanSize", cleanSize);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static String text(ResultActivity result, int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    /**
     * Each argument is the expected visibility, View.VISIBLE or View.GONE, of the boost, clean and
     * CPU card in that order.
     */
    private static void assertCardsShown(ResultActivity result, int boost, int clean, int cpu) {
        assertEquals(boost, result.findViewById(R.id.card_layout_boost).getVisibility());
        assertEquals(clean, result.findViewById(R.id.card_layout_clean).getVisibility());
        assertEquals(cpu, result.findViewById(R.id.card_layout_cpu).getVisibility());
    }

    @Test
    public void eachResultTypeShowsItsOutcomeAndHidesItsCard() {
        ResultActivity boost = open(1, 0);
        assertEquals("Perfect", text(boost, R.id.result_text_name));
        assertEquals("Freed Up", text(boost, R.id.result_text_body));
        // Type 1 is the boost result, so the boost card is hidden and the other two are offered.
        assertCardsShown(boost, View.GONE, View.VISIBLE, View.VISIBLE);

        // 3,000,000 bytes show as "3.00 MB", so sizes are written in steps of 1000 with two
        // decimals.
        ResultActivity clean = open(2, 3L * 1000 * 1000);
        assertEquals("3.00 MB", text(clean, R.id.result_text_name));
        assertEquals("Junk Cleaned", text(clean, R.id.result_text_body));
        assertCardsShown(clean, View.VISIBLE, View.GONE, View.VISIBLE);

        ResultActivity cpu = open(3, 0);
        assertEquals("Cool Down", text(cpu, R.id.result_text_body));
        // The CPU result shows one digit from 5 to 9 followed by °C, so the test checks the form
        // rather than a fixed value.
        assertEquals(true, text(cpu, R.id.result_text_name).matches("[5-9]°C"));
        assertCardsShown(cpu, View.VISIBLE, View.VISIBLE, View.GONE);

        // Any other type, here 99, falls to the scan outcome and keeps all three cards.
        ResultActivity scan = open(99, 0);
        assertEquals("Safe", text(scan, R.id.result_text_name));
        assertEquals("All risks are resolved", text(scan, R.id.result_text_body));
        assertCardsShown(scan, View.VISIBLE, View.VISIBLE, View.VISIBLE);
    }

    @Test
    public void cleanSizeKeepsItsUnit() {
        // 2,000,000,000 bytes give "2.00 GB", 5,000 give "5.00 kB" and 12 stay "12 B" with no
        // decimals, so the unit follows the size.
        assertEquals("2.00 GB", text(open(2, 2L * 1000 * 1000 * 1000), R.id.result_text_name));
        assertEquals("5.00 kB", text(open(2, 5000), R.id.result_text_name));
        assertEquals("12 B", text(open(2, 12), R.id.result_text_name));
    }

    @Test
    public void cardsOpenTheirTasks() {
        ResultActivity scan = open(99, 0);
        int[] cards = {R.id.card_layout_boost, R.id.card_layout_clean, R.id.card_layout_cpu};
        Class<?>[] tasks = {BoostStartActivity.class, CleanStartActivity.class, CpuListActivity.class};
        for (int i = 0; i < cards.length; i++) {
            scan.findViewById(cards[i]).performClick();
            // The scan result is used because it shows all three cards; each click pops exactly
            // one started intent, in card order.
            assertEquals(tasks[i].getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
