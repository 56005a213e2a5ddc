/*
 * Holds a version description (name, text, label and source) plus four integer parts kept in a
 * fixed array. setVersionText fills the parts by parsing the text piece by piece, and setParts
 * replaces them directly. Both clear the cached string that toString builds from the parts, which
 * trims trailing zeros.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;

import java.util.Arrays;

/**
 * Class that holds version information: name, version text, label, source and up to four numeric
 * version parts.
 */
public class Version {

	private String		name;
	private String		versionText;
	private String		label;
	private String		source;

	/**
	 * Always exactly four slots; unset slots stay 0, and toString treats trailing zero slots as
	 * absent.
	 */
	private final int[]	parts		=
										{ 0, 0, 0, 0 };

	/**
	 * Cache for toString; null means it must be rebuilt, so every method that changes the parts
	 * resets it.
	 */
	private String	formatted	= null;

	/**
	 * Default constructor.
	 */
	public Version() {
		// Nothing to do.
	}

	/**
	 * Construct a version object with default initial values.
	 * 
	 * @param conn
	 *          the connection that contains default version values.
	 */
	public Version(ZephyrConnection conn) {
		// The text is parsed into the parts as setVersionText does.
		this.name = null;
		setVersionText(conn.getVersionText());
		this.label = null;
		this.source = conn.getSource();
	}

	/**
	 * Set the version numeric components in one swoop.
	 * 
	 * @param values
	 *          the version number components (up to four).
	 */
	public void setParts(int[] values) {
		// Zeroing first means a shorter array leaves no stale trailing parts; an array longer than
		// four makes arraycopy throw IndexOutOfBoundsException.
		Arrays.fill(parts, 0);
		System.arraycopy(values, 0, parts, 0, values.length);
		this.formatted = null;
	}

	/**
	 * Setter for 'name' field.
	 * 
	 * @param value
	 *          passed value.
	 */
	public void setName(String value) {
		name = value;
	}

	/**
	 * Setter for 'versionText' field.
	 * 
	 * @param value
	 *          passed value.
	 */
	public void setVersionText(String value) {
		Arrays.fill(parts, 0);
		versionText = value;
		// Parses at most four pieces and stops at the first index where splitPart returns null;
		// slots after that keep the 0 set above.
		for (int i = 0; i < parts.length; ++i) {
			String part = StringUtils.splitPart(value, i, '.');
			if (part == null) {
				break;
			}
			parts[i] = parseDigits(part);
		}
		this.formatted = null;
	}

	/**
	 * Setter for 'label' field.
	 * 
	 * @param value
	 *          passed value.
	 */
	public void setLabel(String value) {
		label = value;
	}

	/**
	 * Set the source of the version value.
	 * 
	 * @param value
	 *          the source of the version.
	 */
	public void setSource(String value) {
		source = value;
	}

	/**
	 * Getter for 'name' field.
	 * 
	 * @return name value.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter for 'versionText' field.
	 * 
	 * @return versionText value.
	 */
	public String getVersionText() {
		return versionText;
	}

	/**
	 * Getter for 'label' field.
	 * 
	 * @return label value.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Getter for service source.
	 * 
	 * @return service source value.
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Getter for parts integer array.
	 * 
	 * @return the parts.
	 */
	public int[] getParts() {
		return parts;
	}

	/**
	 * Returns 0 for null, for an empty piece or for any piece holding a non-digit, so "12" gives
	 * 12 but "3-beta" gives 0 rather than 3.
	 */
	private static int parseDigits(CharSequence value) {
		if (value == null) {
			return 0;
		}
		int result = 0;
		int max = value.length();
		for (int i = 0; i < max; ++i) {
			char digit = value.charAt(i);
			if (digit < '0' || digit > '9') {
				return 0;
			}
			result = result * 10 + (digit - '0');
		}
		return result;
	}

	@Override
	public String toString() {
		if (formatted != null) {
			return formatted;
		}
		if (parts == null) {
			return versionText;
		}
		// Drops trailing zero parts: {1,2,0,0} gives "1.2" and {1,0,3,0} gives "1.0.3". With all
		// zeros max reaches 0, yet parts[0] is still appended, giving "0".
		int max = 4;
		while (max > 0 && parts[max - 1] == 0) {
			--max;
		}
		StringBuilder result = new StringBuilder().append(parts[0]);
		for (int i = 1; i < max; ++i) {
			result.append('.').append(parts[i]);
		}
		formatted = result.toString();
		return formatted;
	}

}
