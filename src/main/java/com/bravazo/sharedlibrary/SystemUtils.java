package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.Locale;

public class SystemUtils {

    /** Returns the hidden string (a key or client id) as it is given; nothing is decoded. */
    public static String de(String hidden) {
        return hidden;
    }

    /**
     * True when the active network reaches the internet.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        Network network = cm.getActiveNetwork();
        if (network == null)
            return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Looks for text, ignoring case, in each throwable of the cause chain, class name included,
     * so "interrupted" also finds an InterruptedException without a message.
     */
    public static boolean exceptionContains(Throwable t, String text) {
        if (text == null)
            return false;
        String needle = text.toLowerCase(Locale.US);
        Throwable throwable = t;
        int depth = 0;
        // The depth limit ends a chain that loops back on itself.
        while (throwable != null && depth < 32) {
            String description = throwable.toString();
            if (description != null && description.toLowerCase(Locale.US).contains(needle))
                return true;
            throwable = throwable.getCause();
            ++depth;
        }
        return false;
    }

    /**
     * 1024-based units with one decimal above bytes: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String convertBytesToReadableSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            ++unit;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /**
     * From Android 15 windows are drawn edge to edge. The content view is then padded by the
     * system bars so nothing sits under them. Older versions fit the content themselves.
     */
    public static void enableEdgeToEdge(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            return;
        View content = activity.findViewById(android.R.id.content);
        if (content == null)
            return;
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
        });
        content.requestApplyInsets();
    }
}
