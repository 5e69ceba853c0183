/*
 * Groups four index constants with an array of four theme attribute ids; indexZero through
 * indexThree name positions 0 to 3 of attrs.
 */
package resourceIds;

import com.zaldarix.bcc.R;

public abstract class AttrIds {

    public static final int indexZero = 0;
    public static final int indexOne = 1;
    public static final int indexTwo = 2;
    public static final int indexThree = 3;

    public static final int[] attrs = {
            R.attr.attrZeroOne,
            R.attr.attrTwoThree,
            R.attr.attrOneTwo,
            R.attr.attrTwoZero
    };

}
