/*
 * Holds fixed numeric tables as public static arrays: two three-entry int arrays, four
 * sixteen-entry arrays (one of them float), a nineteen-entry array, two thirty-two-entry arrays,
 * and indexTable, which lists 0 through 16 in order. Nothing here computes anything; callers index
 * into the arrays directly.
 */
package com.syvimex.oha_api.oMass;

public class LookupTables {
    public static final int[] idTable = new int[]{29032, 29033, 2048};
    public static final int[] codeTable = new int[]{8949, 8949, 8949};
    public static final int[] sizeTable = new int[]{15, 20, 24, 30, 36, 42, 47, 54, 62, 69, 78, 88, 97, 110, 125, 150};
    /**
     * Unlike the other tables, this one is not final, so any code can replace the array reference
     * at run time.
     */
    public static int[] levelTable = new int[]{5, 8, 10, 12, 15, 18, 21, 24, 27, 30, 34, 38, 43, 49, 53, 64};
    public static final int[] rateTable = new int[]{1, 2, 4, 7, 10, 13, 16, 20, 23, 27, 31, 35, 38, 41, 46, 50, 56, 61, 67};
    public static final int[] offsetTable = new int[]{0, 109, 0, 145, 0, 181, 0, 199, 0, 208, 0, 217, 0, 226, 0, 235, 0, 244, 0, 253, 1, 6, 1, 15, 1, 24, 1, 34, 1, 42, 1, 51};
    public static final int[] delayTable = new int[]{202, 177, 152, 126, 101, 91, 81, 71, 61, 50, 40, 30, 24, 12, 6, 3};
    public static final int[] pairTable = new int[]{7, 208, 5, 53, 3, 232, 2, 155, 1, 244, 1, 77, 0, 250, 0, 200, 0, 167, 0, 143, 0, 111, 0, 91, 0, 77, 0, 67, 0, 50, 0, 30};
    public static final float[] scaleTable = new float[]{0.5F, 0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F, 5.0F, 6.0F, 7.0F, 9.0F, 11.0F, 13.0F, 15.0F, 20.0F, 33.0F};
    public static final int[] indexTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    public LookupTables() {
    }
}
