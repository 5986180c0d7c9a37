package com.valdera.lifecircle.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valdera.lifecircle.Database.CategoryValue;
import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;

import java.util.ArrayList;

/**
 * An outline-only wheel with the rings, dividers and category names, but no coloured values.
 */
public class EmptyCircleView extends View {

    final RectF oval = new RectF();
    final Paint paint = new Paint();
    final TextPaint textPaint = new TextPaint();
    final Rect textRect = new Rect();

    public EmptyCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x;
        float y;
        float radius;
        float angle = 0;
        float angleStep;

        ArrayList<CategoryValue> categoryValues = MyApp.getDB().getAllValuesForCurrentCycle();


        int lengthOfCategoryArray = categoryValues.size();

        // Float step, as in CircleView, so that with 7 categories every sector is 360/7 degrees.
        if (lengthOfCategoryArray != 0)
            angleStep = 360.0f / lengthOfCategoryArray;
        else
            angleStep = 0;

        float width = getWidth();
        float height = getHeight();
        float lengthStep;
        float arc = 10;

        if (width > height) {// Basically landscape view
            // Integer-valued literals on float operands still divide as floats here, the same as
            // in CircleView.
            lengthStep = height / 25;
        } else {// Portrait, etc view...
            lengthStep = width / 30;
        }

        //draw circle wheel within canvas
        setBackgroundColor(Color.WHITE);

        // Calculates the centre of the life wheel.
        x = width / 2;
        y = height / 2;

        // Sets drawing properties (colour, width, etc) for the paint used for draw in the canvas.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        //draw style unfilled arc
        for (int j = 1; j < arc + 1; j++) {
            radius = lengthStep * j;
            oval.set(x - radius, y - radius, x + radius, y + radius);
            canvas.drawArc(oval, 0, 360, true, paint);
        }


        float rotateX;
        float rotateY;

        // Adds lines to the canvas to separate the LifeWheel into area parts.
        if (lengthOfCategoryArray > 1) {
            angle = 0;

            for (int i = 0; i < lengthOfCategoryArray; i++) {
                rotateY = (float) Math.sin(Math.toRadians(angle)) * lengthStep * arc;
                rotateX = (float) Math.cos(Math.toRadians(angle)) * lengthStep * arc;

                canvas.drawLine(x, y, x + rotateX, y + rotateY, paint);
                angle = angle + angleStep;
            }
        }

        // Updates the text paint properties used to draw the category names inside the LifeWheel.
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
        textPaint.setStrokeWidth(2);
        float fontSize = this.getContext().getResources().getDimension(R.dimen.medium_text_size);
        textPaint.setTextSize(fontSize);
        textPaint.setStyle(Paint.Style.FILL);

        angle = 0;

        // Adds the text items - the category names.
        for (int i = 0; i < lengthOfCategoryArray; i++) {

            String text = MyApp.getDB().getCatNameForID(categoryValues.get(i).getCategoryId());

            // Find the bounds of the text area, so that we can center it
            textPaint.getTextBounds(text, 0, text.length(), textRect);

            float textWidth = textPaint.measureText(text);
            float textHeight = textRect.height();

            float availableWidth;

            // Each label sits at the middle angle of its sector.
            angle = i * angleStep + angleStep / 2;
            rotateY = (float) Math.sin(Math.toRadians(angle)) * lengthStep * arc + y;
            rotateX = (float) Math.cos(Math.toRadians(angle)) * lengthStep * arc + x;

            // Calculates the X & Y of each text item by postioning them between the lines separating the lifewheel parts.
            // from a centre(x,y) co-ordinate we wish to decide the text position
            // along with ellipsizing text to suit the available width.
            if (rotateX > x) {
                if (rotateY >= y) {
                    rotateY += textHeight;
                }
                availableWidth = width - 4 - rotateX;
            } else if (rotateX == x) {
                rotateX -= (textWidth / 2);
                if (textWidth > width - 4) {
                    rotateX = 2;
                }
                availableWidth = width - 4;

                if (rotateY > y) {
                    rotateY += textHeight;
                } else {
                    rotateY -= textHeight / 2;
                }
            } else {
                availableWidth = rotateX;

                if (rotateY >= y) {
                    rotateY += textHeight;
                }
                rotateX -= textWidth;

                if (textWidth > availableWidth) {
                    rotateX = 2;
                }
            }
            text = (String) TextUtils.ellipsize(text, textPaint, availableWidth, TextUtils.TruncateAt.END);
            canvas.drawText(text, rotateX, rotateY, textPaint);
        }
    }


}
