/*
 * Shows snackbar messages in three styles, all passed through showSnackbar: neutral with no icon,
 * positive with a green check icon, and negative with a crossed circle icon. The anchor view is
 * chosen in order: the view passed in, else the view whose id was given to the constructor, else
 * the activity's content view. From the chosen view the code climbs the hierarchy to a
 * CoordinatorLayout or the content frame. When no view is passed, or the climb finds nothing, the
 * context must be an activity or wrap one, because the activity is found by unwrapping it.
 */
package se.dravavia.carelockconfig;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class MySnackbar {
    private Context context;
    private int viewResourceId;
    /**
     * Tells apart the one-argument constructor, which leaves viewResourceId unset.
     */
    private boolean viewResourceIdSet = false;

    public MySnackbar(Context appContext) {
        context = appContext;
    }

    public MySnackbar(Context appContext, int viewResourceId) {
        context = appContext;
        this.viewResourceId = viewResourceId;
        viewResourceIdSet = true;
    }

    public void showNeutral(String msg) {
        showNeutral(null, msg, false);
    }

    public void showNeutral(View view, String msg) {
        showNeutral(view, msg, false);
    }

    public void showNeutral(String msg, boolean longLength) {
        showNeutral(null, msg, longLength);
    }

    public void showNeutral(View view, String msg, boolean longLength) {
        // Passes no icon, so showSnackbar skips the icon setup.
        showSnackbar(view, msg, null, longLength ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
    }

    public void showPositive(String msg) {
        showPositive(null, msg, false);
    }

    public void showPositive(View view, String msg) {
        showPositive(view, msg, false);
    }

    public void showPositive(String msg, boolean longLength) {
        showPositive(null, msg, longLength);
    }

    public void showPositive(View view, String msg, boolean longLength) {
        int length = longLength ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
        Drawable myIcon = AppCompatResources.getDrawable(context, R.drawable.checkmark_green);
        showSnackbar(view, msg, myIcon, length);
    }

    public void showNegative(String msg) {
        showNegative(null, msg, false);
    }

    public void showNegative(View view, String msg) {
        showNegative(view, msg, false);
    }

    public void showNegative(String msg, boolean longLength) {
        showNegative(null, msg, longLength);
    }

    public void showNegative(View view, String msg, boolean longLength) {
        int length = longLength ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
        Drawable myIcon = AppCompatResources.getDrawable(context, R.drawable.crossed_over_circle);
        showSnackbar(view, msg, myIcon, length);
    }

    private void showSnackbar(View view, String msg, Drawable icon, int length) {
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.snackbar_icon_size);
        int paddingPixels = context.getResources().getDimensionPixelSize(R.dimen.snackbar_icon_padding);

        View suitableParent = null;

        if (view != null) {
            suitableParent = view;
        } else if (viewResourceIdSet) {
            // getActivity returns null unless the context unwraps to an activity, so this lookup
            // needs an activity context.
            suitableParent = getActivity(context).findViewById(viewResourceId);
        }

        ViewGroup viewGroup = findSuitableParent(suitableParent);

        // Falls back to the activity's content view when the climb found no parent.
        Snackbar snackbar = Snackbar.make((viewGroup != null) ? viewGroup : getActivity(context).findViewById(android.R.id.content), msg, length);
        // Allows up to 10 lines of text, so long messages are not cut short.
        snackbar.setTextMaxLines(10);

        if (icon != null) {
            TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            // Bounds are set before setCompoundDrawablesRelative, because the drawable is drawn at
            // its current bounds.
            icon.setBounds(0, 0, iconSize, iconSize);
            textView.setCompoundDrawablesRelative(icon, null, null, null);
            textView.setCompoundDrawablePadding(paddingPixels);
            textView.setGravity(Gravity.CENTER_VERTICAL);
        }

        snackbar.show();
    }

    private static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; if the chain ends in a context
        // that is neither, the result is null.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (context instanceof Activity) ? (Activity) context : null;
    }

    private static ViewGroup findSuitableParent(View view) {
        // Each FrameLayout that is not the content view overwrites this, so it ends as the highest
        // such frame seen on the climb.
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            // A null start view skips the climb, ends the loop and returns fallback as null.
            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }
}
