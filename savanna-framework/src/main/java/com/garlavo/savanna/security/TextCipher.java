/*
 * Contract for string encryption in which decrypt undoes encrypt.
 */
package com.garlavo.savanna.security;

public interface TextCipher
{
    public String encrypt(String text);

    public String decrypt(String text);
}
