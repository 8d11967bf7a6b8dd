package com.garlavo.savanna.support.web;

import com.garlavo.savanna.common.util.TextUtil;
import com.garlavo.savanna.security.user.UserAcl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds what covers a URL: the first of the ACL entries, or of the URL patterns, whose path pattern (see
 * {@link TextUtil#matches(String, String)}) the URL matches.
 */
public class UrlMatcher
{
	/**
	 * Parallel lists: values.get(i) is returned for patterns.get(i). Insertion order is match
	 * priority.
	 */
	private List patterns = new ArrayList();
	private List values = new ArrayList();

	public UrlMatcher(UserAcl[] acls)
	{
		// A null array gives a matcher that matches nothing.
		for (int i = 0; acls != null && i < acls.length; i++)
		{
			patterns.add(acls[i].getPath());
			values.add(acls[i]);
		}
	}

	public UrlMatcher(List urls)
	{
		for (Iterator i = urls.iterator(); i.hasNext();)
		{
			Object url = i.next();
			// Entries must be Strings, since matches casts them.
			patterns.add(url);
			values.add(url);
		}
	}

	/**
	 * @return the ACL entry (UserAcl) or URL pattern that covers the path, null if none does
	 */
	public Object matches(String path)
	{
		for (int i = 0; i < patterns.size(); i++)
		{
			if (TextUtil.matches((String) patterns.get(i), path))
				return values.get(i);
		}
		return null;
	}
}
