package com.garlavo.savanna.security;

/**
 * Gives a yes/no answer per page URL; no reason is returned.
 */
public interface AuthorizationService
{
    /**
     * 验证用户是否可以访问给定的web页面
     *
     * @param pageUrl 需要被验证的web页面路径（包含context路径）
     * @return user是否拥有对给定的web页面访问的权限
     */
    boolean hasWebAccess(String pageUrl);
}
