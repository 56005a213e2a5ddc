package com.ibm.fluidquery.eloquaphoenix.api.auth;

/**
 * Key and value of an authentication option, optionally with an enabled flag.
 */
public class AuthOption {
	private final String key;
	private final String value;
	/**
	 * Null means no flag was given; only the three-argument constructor sets it.
	 */
	private final Boolean enabled;

	public AuthOption(String key, String value) {
		this.key = key;
		this.value = value;
		this.enabled = null;
	}

	public AuthOption(String key, String value, boolean enabled) {
		this.key = key;
		this.value = value;
		this.enabled = enabled;
	}

	final String getKey() {
		return key;
	}

	final String getValue() {
		return value;
	}

	final Boolean getEnabled() {
		return enabled;
	}

}
