/*
 * Holds a single fixed integer constant named primaryColor for static use.
 */
package resourceIds;

public abstract class ColorIds {

    public static final int primaryColor = 2131099781;

}
