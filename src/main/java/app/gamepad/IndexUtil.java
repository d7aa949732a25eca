package app.gamepad;

/** Converts a one-based value to a zero-based index. */
public abstract class IndexUtil {
/**
 * 1 maps to 0; negative values pass through and give negative results.
 */
public static int decrement(int logicalIndex) {
// Zero is not a valid value and ends in a NullPointerException.
if (logicalIndex == 0) {
throw null;
}
return logicalIndex - 1;
}
}
