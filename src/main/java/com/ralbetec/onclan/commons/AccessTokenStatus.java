package com.ralbetec.onclan.commons;

/**
 * Constant order sets ordinal() values, so reordering changes ordinals and compareTo results.
 */
public enum AccessTokenStatus {
	// access token da het han
	EXPIRED,
	AccessTokenStatus,
	// access token hop le
	VALID
}
