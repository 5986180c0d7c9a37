/*
 * Draws a line chart of category values across cycles, ordered by start date, or a centered
 * message when there is too little data. onDraw reads the cycles and the selected category from
 * the graph fragment, then drops leading cycles that have no value for the first category to plot.
 * It scales the Y axis by the largest category value and places each point on X by its day offset,
 * computed with daysBetweenDates, from the first remaining cycle. When all categories are
 * selected, the later ones are drawn over the same axes, each in the color setPaintColorByCatId
 * reads for it.
 */
package com.valdera.lifecircle.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.valdera.lifecircle.Database.Cycle;
import com.valdera.lifecircle.Fragments.FragmentGraphView;
import com.valdera.lifecircle.MyApp;
import com.valdera.lifecircle.R;
import com.valdera.lifecircle.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

@SuppressWarnings("ConstantConditions")
public class MyGraph extends View {
    /**
     * Paints are kept across draws, and onDraw resets their color, width and style before using
     * them.
     */
    final Paint paint = new Paint();
    final Paint paintGrey = new Paint();
    final TextPaint textPaint = new TextPaint();
    final TextPaint notifTextPaint = new TextPaint();

    public MyGraph(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public MyGraph(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The cycle list is read from the database on every draw and is pruned below, so it is
        // never stored on the view.
        ArrayList<Cycle> cycles = MyApp.getDB().getAllCycles();
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
        textPaint.setStrokeWidth(2);
        float small_text_size = getContext().getResources().getDimension(R.dimen.small_text_size);
        textPaint.setTextSize(small_text_size);
        textPaint.setStyle(Paint.Style.FILL);
        notifTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
        notifTextPaint.setStrokeWidth(3);
        float medium_text_size = getResources().getDimension(R.dimen.medium_text_size);
        notifTextPaint.setTextSize(medium_text_size);
        notifTextPaint.setStyle(Paint.Style.FILL);
        float offset, xStart;
        // The width of a sample date sets both the left margin for the Y labels and the height of
        // the bottom band that holds the rotated date labels.
        float dateWidth = textPaint.measureText("00-00-0000");
        float dateHeight = textPaint.getTextSize();
        float width = getWidth();
        float height = getHeight();
        float distX, distY;
        // With fewer than two cycles no line can be drawn, so the last branch shows the two-cycles
        // message instead.
        if(cycles.size()>1){
            // The tag is the nav_graph id that the main screen gives the fragment; the cast throws
            // ClassCastException unless the view's context is an Activity, and fragGraph is
            // dereferenced without a null check.
            FragmentGraphView fragGraph = (FragmentGraphView) ((Activity) getContext()).getFragmentManager().findFragmentByTag(""+R.id.nav_graph);
            int selectedCat = fragGraph.getSelectedCategoryID();
            // maxVal is queried with selectedCat even when it is -1, meaning all categories, and
            // it sets the Y scale for every line drawn.
            int maxVal = MyApp.getDB().getMaxCatValueForCatID(selectedCat);
            Integer selectedFirstCat = null;
            List<Integer> allCategories = null;
            // A single selected category is plotted alone; otherwise every category is plotted and
            // the first id in the list becomes the reference line.
            if(selectedCat!=-1)
                selectedFirstCat = selectedCat;
            else {
                allCategories = MyApp.getDB().getAllCategoryIds();
                if (allCategories.size() > 0)
                    selectedFirstCat = allCategories.get(0);
            }
            if(selectedFirstCat!=null) {
                offset = 14;
                xStart = dateWidth;
                boolean invalidCycle;
                Cycle c;

                // загрузка первого цикла, в котором есть данные по выбранной категории
                ListIterator<Cycle> iterator = cycles.listIterator();
                do {
                    c = iterator.next();
                    int value = MyApp.getDB().getValueByCatIDAndCycle(selectedFirstCat, c.getId());
                    if (value == -1) {
                        invalidCycle = true;
                        iterator.remove();
                    } else
                        invalidCycle = false;
                } while(invalidCycle && iterator.hasNext());

                // Pruning can leave fewer than two cycles, which again falls back to the
                // two-cycles message.
                if (cycles.size() > 1) {
                    int oldValue = MyApp.getDB().getValueByCatIDAndCycle(selectedFirstCat, cycles.get(0).getId());
                    String oldDate = cycles.get(0).getStartDate();

                    // One value unit equals plot height divided by maxVal: with height 500,
                    // dateWidth 100 and offset 14, maxVal 10 gives 38.6 px per unit, and maxVal 0
                    // makes one unit fill the whole plot height.
                    if (maxVal == 0)
                        distY = (height - dateWidth - offset) * 1; // 1 центральная линия - высота клетки
                    else
                        distY = (height - dateWidth - offset) / maxVal; // 1 центральная линия - = высота клетки (целый блок)


                    setBackgroundColor(Color.WHITE);
                    paint.setStrokeWidth(3);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    canvas.drawLine(xStart, height - dateWidth, width - offset, height - dateWidth, paint);

                    paintGrey.setStrokeWidth(3);
                    paintGrey.setStyle(Paint.Style.FILL);
                    paintGrey.setColor(Color.rgb(245, 245, 245));
                    distX = 0;

                    // Labels go bottom up, so each one is drawn only if its lower edge stays above
                    // the previous label's baseline; crowded labels are skipped while the
                    // gridlines are still drawn.
                    float savedX = height; // skip clipping labels of Y axis
                    for (int i = 1; i < maxVal + 1; i++) {
                        float top = height - dateWidth - i * distY;
                        canvas.drawLine(xStart, top, width - offset, top, paintGrey);

                        float textY = top + dateHeight / 2;
                        // skip clipping labels of Y axis
                        if(textY + dateHeight < savedX){
                            String catText = ""+i;
                            canvas.drawText(catText, xStart - offset - (textPaint.measureText(catText) + 0.5f), textY, textPaint);
                            savedX = textY;
                        }
                    }

                    int difCount;
                    setPaintColorByCatId(paint, selectedFirstCat);

                    // Total days spanned, used as the denominator for x positions. It is -1 when a
                    // date fails to parse. When the first and last cycles start on the same day
                    // every offset is 0, so a span of 1 keeps all points at the start.
                    difCount = daysBetweenDates(cycles.get(0).getStartDate(), cycles.get(cycles.size() - 1).getStartDate());
                    if (difCount == 0)
                        difCount = 1;

                    savedX = 0; // skip clipping labels of X axis
                    int difCountSum = 0;
                    float oldDistX = 0;
                    // difCountSum adds the gap since the last drawn cycle, so it holds the days
                    // from the first cycle to this one. For example, with a 30-day span, a cycle
                    // 15 days in lands halfway across the plot width.
                    for (int i = 0; i < cycles.size(); i++) {
                        int value = MyApp.getDB().getValueByCatIDAndCycle(selectedFirstCat, cycles.get(i).getId());
                        // Cycles without a value are skipped and leave oldDate unchanged, so the
                        // next gap is measured from the last plotted cycle.
                        if (value == -1) // skip undefined values
                            continue;
                        String date = cycles.get(i).getStartDate();
                        difCountSum += daysBetweenDates(oldDate, date);
                        distX = ((float) (difCountSum) / difCount) * (width - offset - xStart);
                        // skip clipping labels of X axis
                        float labelX = distX + xStart;
                        // A date label and its vertical gridline are drawn only when at least one
                        // text height lies between them and the previous label; the data line is
                        // drawn either way.
                        if(labelX - dateHeight > savedX) {
                            String labelBottom = cycles.get(i).getStartDate();
                            // The anchor is moved left by the label's length times cos 45°, so
                            // after the -45° turn the text slants up to end near its gridline.
                            float x = labelX - (float) ((textPaint.measureText(labelBottom) + dateHeight / 2) * Math.cos(Math.toRadians(-45)));
                            float y = height - (float) (dateHeight / 2 * Math.cos(Math.toRadians(-45)));
                            canvas.save();
                            canvas.rotate(-45, x, y);
                            canvas.drawText(labelBottom, x, y, textPaint);
                            canvas.restore();
                            canvas.drawLine(labelX, height - dateWidth, labelX, offset, paintGrey);
                            savedX = labelX;
                        }
                        // For i = 0 both endpoints are the first point, so the first visible
                        // segment starts at the second plotted cycle.
                        canvas.drawLine(xStart + oldDistX, height - (dateWidth + oldValue * distY),
                                labelX, height - (dateWidth + value * distY), paint);
                        oldValue = value;
                        oldDistX = distX;
                        oldDate = date;
                    }

                    // цикл по остальным категориям, кроме первой
                    if (allCategories != null)
                        for (int k = 1; k < allCategories.size(); k++) {
                            int categoryID = allCategories.get(k);
                            setPaintColorByCatId(paint, categoryID);
                            oldValue = MyApp.getDB().getValueByCatIDAndCycle(categoryID, cycles.get(0).getId());
                            oldDate = cycles.get(0).getStartDate();
                            difCountSum = 0;
                            float oldLabelX = 0; // skip clipping labels of X axis
                            // X positions here are computed for every cycle, including ones with
                            // no value, and a segment is drawn only when both of its ends have a
                            // value, so a missing value leaves a gap in that category's line.
                            for (int i = 0; i < cycles.size(); i++) {
                                int value = MyApp.getDB().getValueByCatIDAndCycle(categoryID, cycles.get(i).getId());
                                String date = cycles.get(i).getStartDate();
                                difCountSum += daysBetweenDates(oldDate, date);
                                distX = ((float) (difCountSum) / difCount) * (width - offset - xStart);
                                if (value != -1 && oldValue != -1)
                                    canvas.drawLine(oldLabelX + xStart, height - (dateWidth + oldValue * distY),
                                            xStart + distX, height - (dateWidth + value * distY), paint);
                                oldValue = value;
                                oldDate = date;
                                oldLabelX = distX;
                            }
                        }

                    paint.setColor(Color.BLACK);
                    // The Y axis is drawn last so it sits on top of the gridlines and data lines.
                    canvas.drawLine(xStart, offset, xStart, height - dateWidth, paint);

                } else { //draw default text
                    String notifText = getContext().getResources().getString(R.string.two_cycles_needed);
                    float wtext = notifTextPaint.measureText(notifText);
                    canvas.drawText(notifText, width/2 - wtext/2, height/2, notifTextPaint);
                }

            } else{ //draw default text
                String notifText = getContext().getResources().getString(R.string.categories_needed);
                float wtext = notifTextPaint.measureText(notifText);
                canvas.drawText(notifText, width/2 - wtext/2, height/2, notifTextPaint);
            }
        }else{ //draw default text
            String notifText = getContext().getResources().getString(R.string.two_cycles_needed);
            float wtext = notifTextPaint.measureText(notifText);
            canvas.drawText(notifText, width/2 - wtext/2, height/2, notifTextPaint);
        }
    }

    /**
     * Returns whole days (rounded, so that a daylight-saving hour loses no day) from oldDate to
     * newDate, negative if newDate is earlier. It
     * returns -1 when either string fails to parse, which cannot be told apart from a real one-day
     * backwards gap.
     */
    public int daysBetweenDates(String oldDate, String newDate){
        Date d1 = null, d2 = null;
        try {
            d1 = DateUtils.DATE_FORMAT.parse(oldDate);
            d2 = DateUtils.DATE_FORMAT.parse(newDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(d1!=null && d2!=null) {
            long diffInMillisec = d2.getTime() - d1.getTime();
            // Dividing by a double before rounding keeps a 23-hour day: 82,800,000 ms / 86,400,000
            // = 0.958, which rounds to 1.
            long diffInDays = Math.round(diffInMillisec / (24 * 60 * 60 * 1000.0));
            return (int) diffInDays;
        }
        return -1;
    }

    private void setPaintColorByCatId(@NonNull Paint paint, int catId) {
        // The stored color must be a string Color.parseColor accepts, such as #RRGGBB; any other
        // string makes it throw IllegalArgumentException.
        String catColor = MyApp.getDB().getCategoryColor(catId);
        paint.setColor(Color.parseColor(catColor));
    }
}
