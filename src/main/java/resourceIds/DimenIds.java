/*
 * Gives the small and large dimension resource ids short static names.
 */
package resourceIds;

import com.zaldarix.bcc.R;

public abstract class DimenIds {

    public static final int smallSize = R.dimen.small_size;
    public static final int largeSize = R.dimen.large_size;

}
