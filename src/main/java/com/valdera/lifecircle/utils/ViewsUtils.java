package com.valdera.lifecircle.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.valdera.lifecircle.R;

import top.defaults.colorpicker.ColorPickerPopup;

public class ViewsUtils {

    /**
     * Changes the visibility of the edit views.
     *
     * @param isEditMode      - which view is showing
     * @param shownFirstView  - view 1 which is shown
     * @param hiddenFirstView - view 1 hidden in edit mode
     * @param hiddenSecondView- view 2 hidden in edit mode
     * @param shownSecondView - view 2 which is shown
     */
    public static void updateEditViewsVisibility(boolean isEditMode, @NonNull View shownFirstView,
                                                 @NonNull View hiddenFirstView, @NonNull View hiddenSecondView,
                                                 @NonNull View shownSecondView ) {
        // Both "shown" views and both "hidden" views always end up in opposite states, so exactly
        // one pair is visible.
        shownFirstView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        shownSecondView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        hiddenFirstView.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        hiddenSecondView.setVisibility(isEditMode ? View.GONE : View.VISIBLE);

    }

    /**
     * Changes the visibility of the edit views and of the categories view.
     * @param isEditMode being true results in the shown views and the categories view being visible and the
     *                   hidden views being gone, and vice versa
     */
    public static void updateViewsVisibilityForCategories(boolean isEditMode, @NonNull View shownFirstView,
                                                 @NonNull View hiddenFirstView, @NonNull View hiddenSecondView,
                                                 @NonNull View shownSecondView, @NonNull View categoriesView ) {
        // The categories view follows the shown views: visible in edit mode, gone otherwise.
        categoriesView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        updateEditViewsVisibility(isEditMode, shownFirstView, hiddenFirstView, hiddenSecondView, shownSecondView );
    }


    /**
     * Shows a short SnackBar with the given string resource.
     * @param context   - Context used for the colors.
     * @param container - View the SnackBar is attached to.
     * @param stringId  - String resource of the message.
     */
    public static void showSnackBar(@NonNull Context context, @NonNull View container, @StringRes int stringId) {
        displaySnackBar(context, Snackbar.make(container, stringId, Snackbar.LENGTH_SHORT));
    }

    /**
     * Shows a short SnackBar with the given message.
     * @param context   - Context used for the colors.
     * @param container - View the SnackBar is attached to.
     * @param message   - Message to show.
     */
    public static void showSnackBar(@NonNull Context context, @NonNull View container, @NonNull String message) {
        displaySnackBar(context, Snackbar.make(container, message, Snackbar.LENGTH_SHORT));
    }

    /**
     * Common display method for the shown SnackBars.
     * @param context  - Context used for the colors.
     * @param snackbar - SnackBar to style and show.
     */
    private static void displaySnackBar(@NonNull Context context, @NonNull Snackbar snackbar) {
        // The background and text colours are set on every call, so each snackbar looks the same
        // whatever theme the container uses.
        View sbView = snackbar.getView();

        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.dark_blue));
        // Relies on the design library's internal snackbar_text id; if it is missing, textView is
        // null and the next line throws.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        snackbar.show();
    }

    /**
     * Creates a hex String from an color int obtained from the value returned from the Color Picker library.
     *
     * @param color - int Color int, usually obtained via the methods provided by the Color Picker library.
     * @return color as hex String.
     */
    @NonNull
    public static String getHexStringFromColor(int color) {
        // We want to ignore the alpha value for our color, we will only use RGB and we want the hex to begin with #.
        // That's why we take a hex value from the Integer color and remove the two alpha digits from its beginning.
        return "#" + Integer.toHexString(color).substring(2).toUpperCase();
    }

    /**
     * Creates a ColorPickerPopup with basic options for our color picker from the assets library (top.defaults.colorpicker)
     *
     * @param context          - Context of the app/activity.
     * @param initialColorHex  - String Hex color which will be the initial color shown when the popup is displayed.
     *
     * @return ColorPickerPopup to be used in the app.
     */
    @NonNull
    public static ColorPickerPopup createColorPickerPopup(@NonNull Context context, @NonNull String initialColorHex) {
        // parseColor throws IllegalArgumentException on a malformed hex string, so initialColorHex
        // must be a valid "#RRGGBB".
        return new ColorPickerPopup.Builder(context)
                .initialColor(Color.parseColor(initialColorHex))
                .enableBrightness(false)
                .enableAlpha(false)
                .okTitle(context.getString(R.string.ok_option))
                .cancelTitle(context.getString(R.string.cancel))
                .showIndicator(true)
                .showValue(false)
                .build();
    }

    /**
     * Private constructor to prevent instantiation from outside.
     */
    private ViewsUtils() {
    }
}
