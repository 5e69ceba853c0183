/*
 * Gives the two icon drawable resource ids short static names.
 */
package resourceIds;

import com.zaldarix.bcc.R;

public abstract class DrawableIds {

    public static final int iconFirst = R.drawable.icon_1;
    public static final int iconSecond = R.drawable.icon_2;

}
