/*
 * Three-level rating for a score: 2.75 and above is GOOD, at least 1.75 is FAIR, anything lower
 * (including NaN) is POOR.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

public enum ProfileRating {
	GOOD,
	FAIR,
	POOR;
	
	static ProfileRating forScore(float score)  {
		ProfileRating rating = null;
		if(score >= 2.75) rating = GOOD;
		else if(score >= 1.75) rating = FAIR;
		else rating = POOR;
			
		return rating;
	}
}
