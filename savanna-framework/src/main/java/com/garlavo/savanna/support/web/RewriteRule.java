package com.garlavo.savanna.support.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A rewrite rule of {@link UrlRewriteFilter}: a value matching the regular expression is given the replacement,
 * as a prefix (operator <code>+</code>), in place of the first match (<code>-</code>) or of all matches
 * (<code>/</code>). Other values, and null, stay as they are.
 */
class RewriteRule
{
	private Pattern pattern;
	private char op;
	private String replacement;

	RewriteRule(String regex, char op, String replacement)
	{
		// A bad regex fails here, at filter init, with PatternSyntaxException.
		this.pattern = Pattern.compile(regex);
		this.op = op;
		// the replacement is written in braces: {REPLACEMENT}
		if (replacement.startsWith("{") && replacement.endsWith("}"))
			replacement = replacement.substring(1, replacement.length() - 1);
		this.replacement = replacement;
	}

	String rewrite(String value)
	{
		if (value == null)
			return null;
		Matcher m = pattern.matcher(value);
		// The regex must match the whole value, not just part of it.
		if (!m.matches())
			return value;
		switch (op)
		{
			case '+':
				// The replacement is prepended literally.
				return replacement + value;
			case '-':
				// Matcher replacement rules apply: "$1" and backslashes in the replacement are
				// interpreted.
				return m.replaceFirst(replacement);
			// '/' and any other operator replace all matches.
			default:
				return m.replaceAll(replacement);
		}
	}
}
