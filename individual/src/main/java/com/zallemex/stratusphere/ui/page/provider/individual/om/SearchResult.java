/*
 * A search hit pairing a machine and a user with their last activity date and average UX score.
 * Setting the score also derives the rating, so 2.0 yields FAIR and null clears it.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import com.zallemex.stratusphere.ui.page.manager.UiSearchResult;
import com.liquidwarelabs.stratusphere.model.node.Machine;
import com.liquidwarelabs.stratusphere.model.user.User;

import java.util.Date;

public class SearchResult implements UiSearchResult  {
	private Machine machine;
	private User user;
	private Date lastActiveDate;
	private Float averageUxScore;
	private ProfileRating averageUxRating;
	
	public Float getAverageUxScore() {
		return averageUxScore;
	}
	public void setAverageUxScore(Float averageUxScore) {
		this.averageUxScore = averageUxScore;
		// The rating is recomputed on every score change, replacing any rating set directly.
		this.averageUxRating = this.averageUxScore != null ? ProfileRating.forScore(this.averageUxScore) : null;
	}
	public Machine getMachine() {
		return machine;
	}
	public void setMachine(Machine machine) {
		this.machine = machine;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Date getLastActiveDate() {
		return lastActiveDate;
	}
	public void setLastActiveDate(Date lastActiveDate) {
		this.lastActiveDate = lastActiveDate;
	}
	public ProfileRating getAverageUxRating() {
		return averageUxRating;
	}
	/**
	 * Stores the rating as given, even if it disagrees with the score, until the next
	 * setAverageUxScore call replaces it.
	 */
	public void setAverageUxRating(ProfileRating averageUxRating) {
		this.averageUxRating = averageUxRating;
	}
}
