/*
 * Holds one public constant int array with a single entry, shared by reference.
 */
package text.span;

public final class StyleableAttrs {

    public static final int[] attrs = new int[] {2130969158};
}
