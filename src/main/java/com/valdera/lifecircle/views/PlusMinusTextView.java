/*
 * A counter widget that keeps an integer from 0 to 10 and shows it between minus and plus buttons
 * inflated into this layout. onFinishInflate binds the child views and the button handlers; a
 * click changes the value, refreshes the text and the buttons' enabled state, and then passes the
 * clicked button to the listener set on this view. Its state is saved as one Bundle holding the
 * super state and the value, and its children save none of their own.
 */
package com.valdera.lifecircle.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdera.lifecircle.R;

public class PlusMinusTextView extends LinearLayout {

    /**
     * Keys for the Bundle written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static String STATE_SUPER_CLASS = "SuperClass";
    private static String STATE_CURRENT_VALUE = "CurrentValue";

    private Button plusButton;
    private Button minusButton;
    private TextView currentView;

    private int currentValue = 0;
    private OnClickListener mOnClickListener;

    public PlusMinusTextView(Context context) {
        super(context);
        initViews(context);
        // Only a layout inflating this view calls onFinishInflate, so a view made in code wires
        // its children here.
        onFinishInflate();
    }

    /**
     * The XML inflater calls onFinishInflate after this constructor, so it is not called here.
     */
    public PlusMinusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PlusMinusTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
        onFinishInflate();
    }

    /**
     * The listener is only stored, not attached to this layout, so it fires only through the plus
     * and minus buttons.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    private void fireOnClickListener(View clickedView) {
        // The listener receives the button, not this view, so the button is given this view's tag
        // to tell several counters apart.
        clickedView.setTag(getTag());
        if (mOnClickListener != null)
            mOnClickListener.onClick(clickedView);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plus_minus_text_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        currentView = (TextView) findViewById(R.id.current_value);

        plusButton = (Button) findViewById(R.id.plusButton);
        plusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // No upper check is needed because setSelectedValue disables the plus button at
                // 10, and the minus button at 0.
                currentValue++;
                setSelectedValue(currentValue);
                fireOnClickListener(view);
            }
        });

        minusButton = (Button) findViewById(R.id.minusButton);
        minusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                currentValue--;
                setSelectedValue(currentValue);
                fireOnClickListener(view);
            }
        });
        // Sets the initial text and disables minus, since the value starts at 0.
        setSelectedValue(currentValue);
    }

    public void setValue(int value) {
        // Values outside 0 to 10 are ignored without notice and leave the current value unchanged.
        if(value >= 0 && value <= 10) {
            currentValue = value;
            setSelectedValue(currentValue);
        }
    }

    private void setSelectedValue(int value) {
        String text = "" + value;
        currentView.setText(text);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);

        // Button state follows currentValue rather than the parameter; every caller passes
        // currentValue, so the two match.
        if (currentValue == 0) {
            minusButton.setEnabled(false);
            minusButton.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
        }else{
            minusButton.setEnabled(true);
            minusButton.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
        }

        if (currentValue == 10) {
            plusButton.setEnabled(false);
            plusButton.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
        }else{
            plusButton.setEnabled(true);
            plusButton.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
        }
    }

    public int getCurrentValue() { return currentValue; }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPER_CLASS, super.onSaveInstanceState());
        bundle.putInt(STATE_CURRENT_VALUE, currentValue);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle built by onSaveInstanceState is unpacked; any other state goes to the
        // superclass unchanged.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable(STATE_SUPER_CLASS);
            super.onRestoreInstanceState(superState);
            currentValue = bundle.getInt(STATE_CURRENT_VALUE);
            setSelectedValue(currentValue);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Saving only this view's state keeps the children, whose ids come from the shared layout,
        // from writing entries that would collide when several counters share a hierarchy.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        super.dispatchThawSelfOnly(container);
    }

}
