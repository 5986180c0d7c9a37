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

    /** Plus stops at 10 and minus at 0 by disabling the button; setValue ignores values outside 0..10. */
    @Test
    public void valueStaysWithinZeroToTen() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fragment_current_values_child_item, null);
        PlusMinusTextView counter = row.findViewById(R.id.plus_minus_text);
        View plus = counter.findViewById(R.id.plusButton);
        View minus = counter.findViewById(R.id.minusButton);
        TextView shown = counter.findViewById(R.id.current_value);
        assertFalse(minus.isEnabled());

        counter.setValue(9);
        plus.performClick();
        assertEquals(10, counter.getCurrentValue());
        assertEquals("10", shown.getText().toString());
        assertFalse(plus.isEnabled());
        assertTrue(minus.isEnabled());
        counter.setValue(11);
        counter.setValue(-1);
        assertEquals(10, counter.getCurrentValue());

        counter.setValue(1);
        minus.performClick();
        assertEquals(0, counter.getCurrentValue());
        assertEquals("0", shown.getText().toString());
        assertFalse(minus.isEnabled());
        assertTrue(plus.isEnabled());
    }
}
