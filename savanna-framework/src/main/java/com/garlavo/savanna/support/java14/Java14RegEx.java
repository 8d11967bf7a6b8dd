/*
 * Wraps one compiled java.util.regex Pattern for RegExImpl; a pattern must be set through a
 * constructor or setPattern before matches, replace or toString run, and matches requires the
 * whole string to match.
 */
package com.garlavo.savanna.support.java14;

import com.garlavo.savanna.common.util.RegExImpl;

import java.util.regex.Pattern;

public class Java14RegEx implements RegExImpl
{
	private Pattern m_pattern;

	public Java14RegEx() {}
	
	public Java14RegEx(String pattern) {
		setPattern(pattern);
	}

	public Java14RegEx(String pattern, Boolean caseSensitive) 
	{
		setPattern(pattern, caseSensitive);	
	}
	
	public void setPattern(String pattern) 
	{
		setPattern(pattern, Boolean.TRUE);	
	}

	public void setPattern(String pattern, Boolean caseSensitive) 
	{
		// Unboxing means a null caseSensitive throws NullPointerException; the one-argument forms
		// pass TRUE.
		if (caseSensitive) {
			m_pattern = Pattern.compile(pattern);
		} else {
			m_pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);	
		}
	}

	public boolean matches(String str) 
	{
		if (str == null) {
			return false;
		}
		return m_pattern.matcher(str).matches();
	}
	
	public String replace(final String str, final String value) 
	{
		if (str == null || value == null) {
			return null;	
		} else {
			return m_pattern.matcher(str).replaceAll(value);
		}
	}
	
	public String toString(){
		return m_pattern.toString();
	}

}
