/*
 * Shows a view's label as a short Toast on long press. The toast sits just above the view, or
 * below it when the view is too near the top. The setup overloads take the text from the content
 * description, a string resource, or a given CharSequence, and remove clears the long-click
 * listener. Empty text leaves the long press unhandled.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class CheatSheet {

    public static void setup(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The description is read at press time, so later changes to it are picked up.
                return showCheatSheet(view, view.getContentDescription());
            }
        });
    }

    public static void setup(final View view, final int textResId) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showCheatSheet(view, view.getContext().getString(textResId));
            }
        });
    }

    public static void setup(final View view, final CharSequence text) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showCheatSheet(view, text);
            }
        });
    }

    public static void remove(View view) {
        view.setOnLongClickListener(null);
    }

    /**
     * Rough toast height in dp, converted to pixels with the display density.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    private static boolean showCheatSheet(View view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        // CENTER_HORIZONTAL measures the x offset from screen center. A 100 px view at x 600 on a
        // 1080 px screen has center 650, giving offset 110.
        final int viewCenterX = screenPos[0] + viewWidth / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

        Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // At density 2 the estimate is 96 px, so a view whose top is at y 50 counts as too close
        // to the top and gets the toast at its bottom edge. Both y offsets subtract
        // displayFrame.top because TOP gravity is measured within the visible window frame.
        boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top + viewHeight);
        } else {
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top - estimatedToastHeight);
        }
        cheatSheet.show();
        return true;
    }
}
