/*
 * A serializable record of one achievement's type and how many of its total steps are done.
 */
package com.elritia.phoenix;

import java.io.Serializable;

// One achievement's progress, as DTSocialScores keeps it and caches it per player.
public class AchievementProgress implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	// Achievement.TYPE_STANDARD or TYPE_INCREMENTAL.
	public int mType;
	public int mCurrentStep;
	public int mTotalStep;
}
