package com.veltanex.cache;

public class RewardInfo {
	// member fields.

	/**
	 * rewarded.
	 */
	private boolean rewarded;

	/**
	 * name of the reward item.
	 */
	private String name;

	/**
	 * the reward's note.
	 */
	private String note;

	/**
	 * reward amount.
	 */
	private int amount;

	public RewardInfo(boolean rewarded, String name) {
		this.rewarded = rewarded;
		this.name = name;
		this.note = "";
		this.amount = 1;
	}

	public boolean isRewarded() {
		return rewarded;
	}

	@Override
	public String toString() {
		// Prints the name and amount, so "coin" gives "coin:1"; an unrewarded instance prints "no
		// reward" whatever its name.
		return rewarded ? name + ":" + amount : "no reward";
	}
}
