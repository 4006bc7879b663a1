/*
 * Static helpers for building strings, small integer and float arithmetic, and null checks through
 * Kotlin's Intrinsics, with no shared state. Several methods format or fetch a value and then call
 * checkNotNullExpressionValue with a text supplied by the caller. That call throws a
 * NullPointerException naming the text when the value is null. The sound-name helpers fetch a
 * title or string and store it in the settings under the given key.
 */
package app.util;

import app.date.Prefs;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;

import com.cytatro.ux.settings.SettingsSoundActivity;

import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;



public class AppUtils {
    /**
     * Computes (a - b) * t + offset; for example, a=10, b=4, t=0.5 and offset=1 give 6 * 0.5 + 1 =
     * 4.
     */
    public static float interpolate(float a, float b, float t, float offset) {
        return (a - b) * t + offset;
    }

    /**
     * Multiplies before dividing, and integer division truncates toward zero: value=7, base=2,
     * multiplier=3, divisor=4 gives 15 / 4 = 3. The product can overflow int first.
     */
    public static int scaleInt(int value, int base, int multiplier, int divisor) {
        return (value - base) * multiplier / divisor;
    }

    public static Configuration getLocaleConfiguration(Context context, String name) {
        Resources resources = context.getResources();
        // The name is only the text used in the exception if the resources are null.
        Intrinsics.checkNotNullExpressionValue(resources, name);
        return resources.getConfiguration();
    }

    public static String buildString(int initialCapacity, String content, int number) {
        // initialCapacity only presizes the buffer and does not change the result; a negative
        // value throws NegativeArraySizeException.
        StringBuilder sb = new StringBuilder(initialCapacity);
        sb.append(content).append(number);
        return sb.toString();
    }

    public static String buildStringWithParts(int initialCapacity, String part1, int number1, String part2, int number2) {
        StringBuilder sb = new StringBuilder(initialCapacity);
        sb.append(part1).append(number1).append(part2).append(number2);
        return sb.toString();
    }

    public static String joinStrings(int initialCapacity, String part1, String part2) {
        StringBuilder sb = new StringBuilder(initialCapacity);
        sb.append(part1).append(part2);
        return sb.toString();
    }

    public static String joinThreeStrings(int initialCapacity, String part1, String part2, String part3) {
        StringBuilder sb = new StringBuilder(initialCapacity);
        sb.append(part1).append(part2).append(part3);
        return sb.toString();
    }

    public static String joinFourStrings(int initialCapacity, String part1, String part2, String part3, String part4) {
        StringBuilder sb = new StringBuilder(initialCapacity);
        sb.append(part1).append(part2).append(part3).append(part4);
        return sb.toString();
    }

    /**
     * Appends to the caller's builder, which stays changed; a null message is appended as the text
     * null.
     */
    public static String appendExceptionMessage(Exception exception, StringBuilder sb) {
        sb.append(exception.getMessage());
        return sb.toString();
    }

    public static String concatWithInt(String s, int value) {
        return s + value;
    }

    /**
     * The fragment is added through its toString.
     */
    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatStrings(String s1, String s2) {
        return s1 + s2;
    }

    public static String concatThree(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }

    public static String appendTwo(StringBuilder sb, String s1, String s2) {
        sb.append(s1);
        sb.append(s2);
        return sb.toString();
    }

    public static String formatDate(GregorianCalendar calendar, SimpleDateFormat dateFormat, String pattern) {
        String formatted = dateFormat.format(calendar.getTime());
        // The pattern argument is only the message text for the null check, not a format.
        Intrinsics.checkNotNullExpressionValue(formatted, pattern);
        return formatted;
    }

    public static String formatDateUpperCase(GregorianCalendar calendar, SimpleDateFormat dateFormat, String pattern, String locale) {
        String formatted = dateFormat.format(calendar.getTime());
        Intrinsics.checkNotNullExpressionValue(formatted, pattern);
        // toUpperCase uses the default locale; the locale parameter is only the message text for
        // the second null check.
        String upper = formatted.toUpperCase();
        Intrinsics.checkNotNullExpressionValue(upper, locale);
        return upper;
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    public static String formatArgs(Object[] args, int length, String formatStr, String pattern) {
        // copyOf truncates or pads to length: with three args, length 2 drops the third, and
        // length 4 adds a null, which %s prints as null.
        String formatted = String.format(formatStr, Arrays.copyOf(args, length));
        Intrinsics.checkNotNullExpressionValue(formatted, pattern);
        return formatted;
    }

    public static StringBuilder newBuilderFromChar(char c) {
        return new StringBuilder().append(c);
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderWithInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderWithInts(String prefix, int value1, String middle, int value2, String suffix) {
        return new StringBuilder().append(prefix).append(value1).append(middle).append(value2).append(suffix);
    }

    public static void logWarning(int value1, String message, int value2, String tag) {
        // value1 only sets the builder's capacity and is not appended, so logWarning(16, "count=",
        // 3, tag) logs count=3.
        String msg = new StringBuilder(value1).append(message).append(value2).toString();
        Log.w(tag, msg);
    }

    public static void setSoundNameFromRingtone(Ringtone ringtone, FragmentActivity context, String expression, Prefs.Settings2 settings, int key) {
        String title = ringtone.getTitle(context);
        Intrinsics.checkNotNullExpressionValue(title, expression);
        // The title is stored under the caller's key only after the null check passes.
        settings.setNotificationSoundName(key, title);
    }

    public static void setSoundName(SettingsSoundActivity.SoundPrefsFragment fragment, int resId, String expression, Prefs.Settings2 settings, int key) {
        String text = fragment.getString(resId);
        Intrinsics.checkNotNullExpressionValue(text, expression);
        settings.setNotificationSoundName(key, text);
    }

    /**
     * Appends in place and returns nothing; the caller reads the builder afterwards.
     */
    public static void appendFour(StringBuilder sb, String s1, String s2, String s3, String s4) {
        sb.append(s1);
        sb.append(s2);
        sb.append(s3);
        sb.append(s4);
    }

    public static int scaleAndOffset(int base, int multiplier, int divisor, int offset) {
        // Multiplies before dividing: base=10, multiplier=3, divisor=4 and offset=1 give 30 / 4 +
        // 1 = 7 + 1 = 8.
        return base * multiplier / divisor + offset;
    }

    public static int lengthPlus(String s, int value) {
        // String.valueOf turns a null string into the text null, so lengthPlus(null, 1) returns 4
        // + 1 = 5.
        return String.valueOf(s).length() + value;
    }

    /**
     * Returns the builder rather than a string so the caller can keep appending.
     */
    public static StringBuilder newBuilderFour(int initialCapacity, String part1, String part2, String part3, String part4) {
        StringBuilder sb = new StringBuilder(initialCapacity);
        sb.append(part1).append(part2).append(part3).append(part4);
        return sb;
    }

    public static StringBuilder newBuilderTwo(String part1, String part2) {
        return new StringBuilder().append(part1).append(part2);
    }



    /**
     * Builds a bundle with a single entry.
     */
    public static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
