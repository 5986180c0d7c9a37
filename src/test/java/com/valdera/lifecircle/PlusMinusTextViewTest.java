/*
 * Tests a PlusMinusTextView counter under Robolectric, in two forms: one found inside an inflated
 * row layout and one built directly in code. The checks cover range clamping, the enabled state of
 * the buttons and the text the counter shows after a plus click.
 */
package com.valdera.lifecircle;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdera.lifecircle.views.PlusMinusTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlusMinusTextViewTest {

    /** setValue keeps the counter within 0..10: values outside are ignored, the bounds disable their button. */
    @Test
    public void setValueKeepsTheCounterWithinZeroToTen() {
        // The row is inflated with a null parent, so the counter is reached through the XML
        // inflation path rather than a constructor.
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fragment_current_values_child_item, null);
        PlusMinusTextView counter = row.findViewById(R.id.plus_minus_text);
        TextView shown = counter.findViewById(R.id.current_value);

        // Setting 10 first makes 11 and -1 the two out-of-range probes: if either were accepted,
        // the value read afterwards would be 11 or -1 instead of 10.
        counter.setValue(10);
        counter.setValue(11);
        counter.setValue(-1);
        assertEquals(10, counter.getCurrentValue());
        assertEquals("10", shown.getText().toString());
        assertFalse(counter.findViewById(R.id.plusButton).isEnabled());
        assertTrue(counter.findViewById(R.id.minusButton).isEnabled());
    }

    /** A counter made in code is wired like one inflated from a layout. */
    @Test
    public void counterMadeInCodeCountsItsClicks() {
        // This counter is built with only a context and no XML, yet its buttons and value text are
        // expected to be found by the same ids.
        PlusMinusTextView counter = new PlusMinusTextView(RuntimeEnvironment.getApplication());
        counter.setValue(3);
        // performClick runs the plus listener synchronously, so 3 becomes 4 before the next line
        // reads it.
        counter.findViewById(R.id.plusButton).performClick();
        assertEquals(4, counter.getCurrentValue());
        assertEquals("4", ((TextView) counter.findViewById(R.id.current_value)).getText().toString());
    }
}
