package com.garlavo.savanna.support.acegi;

import java.io.Serializable;

/**
 * A trait of the client a session was signed in from (its remote address, X-Forwarded-For or User-Agent):
 * those of the login are kept in the session, under the name of this class, and
 * {@link SessionSecurityFilter} checks each later request against them.
 */
public class ValidationFactor implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String value;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Equal only when both name and value match, a null matching only null. A factor with the same
   * name but a changed value is therefore different.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ValidationFactor))
      return false;
    ValidationFactor other = (ValidationFactor)obj;
    return (name == null ? other.name == null : name.equals(other.name))
        && (value == null ? other.value == null : value.equals(other.value));
  }

  /**
   * Built from the same two fields as equals, a null field counting as 0, so equal factors always
   * hash alike.
   */
  public int hashCode()
  {
    return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
  }

  public String toString()
  {
    return name + "=" + value;
  }
}
