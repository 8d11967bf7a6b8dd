package com.garlavo.savanna.minisql.lang;

/**
 * Interface implemented by all lexical tokens in a SQL statement.
 */
public interface Token {
}
