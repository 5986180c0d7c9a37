/*
 * Stand-in for the colour picker library (top.defaults:colorpicker), which no package registry
 * here serves. It holds only the members the app calls: a dialog with a hue control, starting
 * from the initial colour, that hands the picked colour to the observer on OK only.
 */
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerPopup {

    public interface ColorPickerObserver {
        void onColorPicked(int color);
    }

    private final Builder builder;
    private final float[] hsv = new float[3];
    private int alpha;
    private View indicator;
    private TextView value;
    private AlertDialog dialog;

    private ColorPickerPopup(Builder builder) {
        this.builder = builder;
    }

    /**
     * The parent argument is ignored here: this stub shows an AlertDialog, whereas the library
     * shows a popup window over the parent view.
     */
    public void show(View parent, final ColorPickerObserver observer) {
        Context context = builder.context;
        Color.colorToHSV(builder.initialColor, hsv);
        alpha = builder.enableAlpha ? Color.alpha(builder.initialColor) : 0xFF;

        indicator = new View(context);
        value = new TextView(context);
        indicator.setVisibility(builder.showIndicator ? View.VISIBLE : View.GONE);
        value.setVisibility(builder.showValue ? View.VISIBLE : View.GONE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(indicator, LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding);
        layout.addView(value);
        // The hue control, and the brightness control when it is enabled.
        layout.addView(control(context, 0, 359));
        if (builder.enableBrightness) {
            layout.addView(control(context, 2, 100));
        }
        showColor();

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(builder.okTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        observer.onColorPicked(Color.HSVToColor(alpha, hsv));
                    }
                })
                .setNegativeButton(builder.cancelTitle, null)
                .create();
        dialog.show();
    }

    /**
     * A slider over one HSV component: hue in degrees, or brightness in hundredths.
     */
    private SeekBar control(Context context, final int component, final int max) {
        final float scale = component == 0 ? 1 : max;
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(max);
        seekBar.setProgress(Math.round(hsv[component] * scale));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hsv[component] = progress / scale;
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return seekBar;
    }

    private void showColor() {
        int color = Color.HSVToColor(alpha, hsv);
        indicator.setBackgroundColor(color);
        value.setText(String.format("#%08X", color));
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.MAGENTA;
        private boolean enableBrightness = true;
        private boolean enableAlpha = false;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            enableBrightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }
}
