/*
 * Static helpers that assemble strings and numbers, with no shared state. The builder-based
 * methods take a count that is only the StringBuilder's initial capacity, not a length limit, so
 * longer results still grow. A negative count throws NegativeArraySizeException. Concatenation
 * follows Java rules, so a null String or object argument appears as "null".
 */
package app.util;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Format;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {
    /**
     * Shifts by origin, scales, then adds offset: value 5, origin 2, scale 3, offset 1 gives
     * (5-2)*3+1 = 10.
     */
    public static float scaleOffset(float value, float origin, float scale, float offset) {
        return (value - origin) * scale + offset;
    }

    /**
     * Example: a 2, b 3, factor 4, max 15 gives min(20, 15) = 15. The product uses int arithmetic,
     * so an overflow wraps before the clamp and can return a negative value.
     */
    public static int clampedProduct(int a, int b, int factor, int max) {
        return Math.min((a + b) * factor, max);
    }

    public static String concatWithMessage(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concat(String nullable, String string) {
        return nullable + string;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends to the caller's builder, so the result includes whatever the builder held before,
     * and the builder stays changed.
     */
    public static String appendPositionDescription(XmlPullParser xmlPullParser, StringBuilder stringBuilder, String suffix) {
        stringBuilder.append(xmlPullParser.getPositionDescription());
        stringBuilder.append(suffix);
        return stringBuilder.toString();
    }

    public static StringBuilder newBuilderWithLong(int count, String base, long value, String suffix) {
        StringBuilder stringBuilder = new StringBuilder(count);
        stringBuilder.append(base).append(value).append(suffix);
        return stringBuilder;
    }

    public static StringBuilder newBuilderWith4(int count, String base, String suffix1, String suffix2, String suffix) {
        StringBuilder stringBuilder = new StringBuilder(count);
        stringBuilder.append(base).append(suffix1).append(suffix2).append(suffix);
        return stringBuilder;
    }

    public static StringBuilder newBuilder(String base) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(base);
        return stringBuilder;
    }

    public static void logWarning(int count, String base, int value, String message) {
        // The message argument is passed as the log tag, and the built text as the log message.
        StringBuilder stringBuilder = new StringBuilder(count);
        stringBuilder.append(base).append(value);
        Log.w(message, stringBuilder.toString());
    }

    /**
     * Raw map with autoboxed Integer values, put in order A to D, so a repeated key keeps the
     * later value.
     */
    public static void putIntEntries(int valueA, HashMap hashMap, String keyA, int valueB, String keyB, int valueC, String keyC, int valueD, String keyD) {
        hashMap.put(keyA, valueA);
        hashMap.put(keyB, valueB);
        hashMap.put(keyC, valueC);
        hashMap.put(keyD, valueD);
    }

    public static int stringLengthPlus(String string, int offset) {
        // String.valueOf turns null into "null", so a null string counts as length 4:
        // stringLengthPlus(null, 1) returns 5.
        return String.valueOf(string).length() + offset;
    }

    /**
     * Returns a new ExoPlayer Format.Builder with only its id set, taken from the int.
     */
    public static Format.Builder createOptions(int resource) {
        Format.Builder builder = new Format.Builder();
        builder.setId(resource);
        return builder;
    }

    public static String buildString(int count, String base, int value) {
        StringBuilder stringBuilder = new StringBuilder(count);
        stringBuilder.append(base).append(value);
        return stringBuilder.toString();
    }

    public static String buildString5(int count, String base, int value, String suffix, int suffixValue) {
        StringBuilder stringBuilder = new StringBuilder(count);
        stringBuilder.append(base).append(value).append(suffix).append(suffixValue);
        return stringBuilder.toString();
    }

    public static String buildStringWithLong(int count, String base, long value, String suffix) {
        StringBuilder stringBuilder = new StringBuilder(count);
        stringBuilder.append(base).append(value).append(suffix);
        return stringBuilder.toString();
    }

    public static String buildString4(int count, String prefix, String suffix1, String suffix2) {
        StringBuilder stringBuilder = new StringBuilder(count);
        stringBuilder.append(prefix).append(suffix1).append(suffix2);
        return stringBuilder.toString();
    }

    public static String appendRecyclerText(RecyclerView recyclerView, StringBuilder stringBuilder) {
        stringBuilder.append(recyclerView);
        return stringBuilder.toString();
    }

    public static String concatInt(String base, int value) {
        return base + value;
    }
}
