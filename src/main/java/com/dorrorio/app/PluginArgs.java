package com.dorrorio.app;

import com.getcapacitor.PluginCall;

/** Reads the page's arguments in the forms that JavaScript sends them. */
final class PluginArgs {

    private PluginArgs() {
    }

    /**
     * The number the page sent under key, as a long, whether it came as a whole number, a
     * fraction (truncated) or a numeric string; the fallback when it is missing, null or not a
     * number.
     */
    static long longOf(PluginCall call, String key, long fallback) {
        Object v = call.getData().opt(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                double d = Double.parseDouble(((String) v).trim());
                if (!Double.isNaN(d) && !Double.isInfinite(d)) return (long) d;
            } catch (NumberFormatException ignored) {
                // not a number: the fallback
            }
        }
        return fallback;
    }
}
