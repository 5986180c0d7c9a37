/*
 * Draws the life wheel. Each category of the current cycle gets an equal pie sector whose radius
 * shows its value on a ten-step scale. The sectors sit over a light grey full-size disc, with
 * white scale rings, sector dividers and each category name just outside the rim. All data is read
 * from MyApp.getDB() on each draw. The paint, oval and text-bounds fields are reused by every draw
 * instead of being allocated per frame.
 */
package com.valdera.lifecircle.views;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.valdera.lifecircle.utils.InitialSetupStateAndConst;

import java.util.ArrayList;

//custom view to draw the lifewheel
public class CircleView extends View {

    Paint paint = new Paint();
    final RectF oval = new RectF();
    final Rect textRect = new Rect();
    final TextPaint textPaint = new TextPaint();

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ArrayList<CategoryValue> categoryValues = MyApp.getDB().getAllValuesForCurrentCycle();
        int lengthOfCategoryArray = categoryValues.size();

        float x = 0, y = 0;
        float radius;
        float angle;
        float angleStep;

        if (lengthOfCategoryArray != 0) {
            // With 5 categories each sector spans 72 degrees. With none, the step stays 0 and the
            // sector and label loops do not run.
            angleStep = 360.0f/lengthOfCategoryArray;
        }else{
            angleStep = 0;
        }


        float width = getWidth();
        float height = getHeight();
        float lengthStep;
        int arc = 10;

        // One scale unit is a fraction of the shorter side, so the ten-unit wheel fits. A
        // 1080x1920 portrait view gives 36 px per unit and a 720 px wheel. A 1920x1080 landscape
        // view gives 43.2 px and an 864 px wheel.
        if (width > height)
            lengthStep =  height / 25.0f;
        else
            lengthStep = width / 30.0f;

        //setting centre co-ordinates of the life wheel
        x = width/2.0f;
        y = height/2.0f;

        setBackgroundColor(Color.WHITE);
        //drawing the base lifewheel
        paint.setColor(Color.rgb(240,240,240));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.FILL);

        // The base disc has the full ten-unit radius, so the unfilled part of each sector shows
        // grey.
        radius = lengthStep * 10;

        oval.set(x - radius, y - radius, x + radius, y + radius);
        canvas.drawArc(oval, 0, 360, true, paint);


        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.FILL);

        SharedPreferences sharedPreferences = this.getContext().getSharedPreferences(InitialSetupStateAndConst.SHARED_PREFS, Context.MODE_PRIVATE);
        boolean autoprogressSetting = sharedPreferences.getBoolean(InitialSetupStateAndConst.AUTOPROGRESS_SETTING, false);


        //drawing the filled-in lifewheel
        for (int j = 0; j < lengthOfCategoryArray; j++) {

            int currentValue = categoryValues.get(j).getCurrentValue();

            if(autoprogressSetting ) {
                int categoryId = categoryValues.get(j).getCategoryId();
                int completedGoalsCount = MyApp.getDB().getAllCompletedGoalCountForCatId(categoryId, true);
                // Completed goals move the drawn value toward 10 in proportion to the share of
                // goals done, truncated by integer division. For example, value 4 with 3 of 6
                // goals completed gains 3*(10-4)/6 = 3 points and is drawn at 7. The stored value
                // is not changed.
                if (completedGoalsCount!= 0) {
                    //additional progress moves the value towards the maximum in proportion to the completed goals
                    int additionalPoints = Math.abs(completedGoalsCount * (arc - currentValue)
                            / MyApp.getDB().getAllGoalCountForCatId(categoryId, true));

                    currentValue = currentValue + additionalPoints;
                }
            }

            radius = lengthStep * currentValue;


            oval.set(x - radius, y - radius, x + radius, y + radius);

            String catColor = MyApp.getDB().getCategoryColor(categoryValues.get(j).getCategoryId());
            paint.setColor(Color.parseColor(catColor));
            // Canvas angles run clockwise from the positive x axis because y grows downward, so
            // the first sector starts at three o'clock.
            canvas.drawArc(oval, j * angleStep, angleStep, true, paint);
        }


        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);

        //drawing the concentric circles separating each scale
        for (int j = 1; j < arc; j++) {
            radius = lengthStep * j;
            oval.set(x - radius, y - radius, x + radius, y + radius);
            canvas.drawArc(oval, 0, 360, true, paint);
        }

        float rotateX,rotateY;


        // A single category fills the whole circle, so it needs no dividers.
        if (lengthOfCategoryArray > 1) {

            //drawing lines separating each category on the canvas.
            for (int i = 0; i < lengthOfCategoryArray; i++) {
                angle = i * angleStep;
                rotateY = (float) Math.sin(Math.toRadians(angle)) * lengthStep * arc;
                rotateX = (float) Math.cos(Math.toRadians(angle)) * lengthStep * arc;

                canvas.drawLine(x, y, x+rotateX, y+rotateY,paint);
            }
        }

        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
        textPaint.setStrokeWidth(2);
        float fontSize=this.getContext().getResources().getDimension(R.dimen.medium_text_size);
        textPaint.setTextSize(fontSize);
        textPaint.setStyle(Paint.Style.FILL);

        //writing headings of each category
        for (int i = 0; i < lengthOfCategoryArray; i++) {
            String text = MyApp.getDB().getCatNameForID(categoryValues.get(i).getCategoryId());

            textPaint.getTextBounds(text, 0, text.length(), textRect);

            float textWidth = textPaint.measureText(text);
            float textHeight = textRect.height();


            // Each label sits on the rim at the middle of its sector. With 4 categories the labels
            // fall at 45, 135, 225 and 315 degrees.
            angle = i * angleStep + 0.5f*angleStep;
            rotateY = y + (float) Math.sin(Math.toRadians(angle)) * lengthStep * arc;
            rotateX = x + (float) Math.cos(Math.toRadians(angle)) * lengthStep * arc;

            float availableWidth=0;

            /*from a centre(x,y) co-ordinate we wish to decide the text position
            along with ellipsizing text to suit the available width.*/
            if (rotateX>x){
                // On the right half the text starts at the rim point. Below the centre it is moved
                // down by its height, because drawText puts the baseline at y. That keeps the text
                // under the rim rather than across it.
                if (rotateY>=y){
                    rotateY += textHeight;
                }
                availableWidth = width-4-rotateX;
            }
            else if(rotateX==x){
                // A point on the vertical axis centres the text over it. Text wider than the view
                // minus the 4 px margin starts at x = 2 instead.
                rotateX -= (textWidth / 2);
                if(textWidth>width-4){
                    rotateX=2;
                } availableWidth = width-4;

                if (rotateY>y){
                    rotateY += textHeight;
                }
                else {
                    rotateY -= textHeight / 2;
                }

            }else{
                // On the left half the room is everything left of the rim point, and the text is
                // shifted left by its width so it ends there. Text that cannot fit is pinned to x
                // = 2.
                availableWidth = rotateX;

                if(rotateY<y){

                    rotateX -= textWidth;
                }else{
                    rotateY += textHeight;

                    rotateX -= textWidth;
                }
                if(textWidth>availableWidth){
                    rotateX=2;
                }
            }

            // Text longer than the available width is cut and ends with an ellipsis.
            text = (String) TextUtils.ellipsize(text,textPaint,availableWidth,TextUtils.TruncateAt.END);
            canvas.drawText(text, rotateX, rotateY, textPaint);
        }
    }



}
