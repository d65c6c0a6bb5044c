/*
 * Holds six fixed integer arrays as shared constants, with no methods or state. The values in each
 * array run in ascending order, and the arrays range from two to twenty-two entries.
 */
package app.ui;

/**
 * Final, with only static fields, so it is used through the class name and needs no instance.
 */
public final class StyleableAttrs {

    public static final int[] attrSetOne =
            {2130969043, 2130969047, 2130969214, 2130969218, 2130969223, 2130969227};

    public static final int[] attrSetTwo =
            {2130969299, 2130969300, 2130969301, 2130969302, 2130969383, 2130969384, 2130969385,
                    2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969394, 2130969623,
                    2130969624, 2130969625, 2130969626, 2130969627, 2130969628, 2130969629, 2130969630,
                    2130969648};

    public static final int[] attrSetThree =
            {2130968655, 2130969049, 2130969303, 2130969304};

    public static final int[] attrSetFour =
            {2130969638, 2130969640};

    public static final int[] attrSetFive =
            {2130969637, 2130969639};

    public static final int[] attrSetSix =
            {2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269,
                    2130969270};
}
