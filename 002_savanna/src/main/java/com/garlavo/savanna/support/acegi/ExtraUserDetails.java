package com.garlavo.savanna.support.acegi;

import com.garlavo.savanna.security.user.BasicLogin;

public interface ExtraUserDetails
{
  public BasicLogin getLogin();
  public boolean isBypassAuth();
}
