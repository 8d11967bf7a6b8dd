package com.garlavo.savanna.support.java14;

import com.garlavo.savanna.common.util.RegExImpl;

import java.util.regex.Pattern;

/**
 * Java14 implementation of regex using <code>java.util.regex</code>
 */
public class Java14RegEx implements RegExImpl {
	private Pattern m_pattern;
	
	public Java14RegEx() {
	}
	
	public Java14RegEx(String pattern) {
		setPattern(pattern);
	}

	public void setPattern(String pattern) {
		m_pattern = Pattern.compile(pattern);
	}
	
	public boolean matches(String str) {
		if(str == null)
			return false;
		else
			return m_pattern.matcher(str).matches();
	}

	public String replace(String str, String value) {
		if(str == null || value == null)
			return null;
		
		return m_pattern.matcher(str).replaceAll(value);
	}
	
	public String toString() {
		return m_pattern.toString();
	}
}
