package com.mivorio.dev756127.app887496;

import android.content.Context;

/**
 * The app's display name, for texts such as the share message when no track is known.
 */
public final class AppNames {
    private AppNames() {
    }

    /**
     * The string resource of the app's label, or 0 if the label is not a resource.
     */
    public static int getDefault(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource;
        // getName then falls back to the system label.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name in the string resource nameResId; with 0, the app's label as the system shows it.
     */
    public static String getName(Context context, int nameResId) {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
