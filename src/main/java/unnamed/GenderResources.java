/*
 * Index 0 holds 0 so that a group level from 1 to 5 indexes its icon directly.
 */
package unnamed;

import com.torbero.kandongman.R;

/**
 * 团等级图标，下标为团等级 1–5
 */
public class GenderResources {
	public static final int[] LEVEL_IMAGES = { 0, R.drawable.group_level_round1, R.drawable.group_level_round2,
			R.drawable.group_level_round3, R.drawable.group_level_round4, R.drawable.group_level_round5 };
}
