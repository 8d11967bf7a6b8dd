package com.garlavo.savanna.support.hibernate;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * The bitwise and of SQL Server as an HQL function:
 * <code>bitwise_and(a, b)</code> is rendered <code>(a & b)</code>.
 */
public class SqlServerBitwiseAndSQLFunction extends StandardSQLFunction {

	public SqlServerBitwiseAndSQLFunction(String name, Type type) {
		super(name, type);
	}

	/**
	 * Exactly two arguments are required. The result is wrapped in parentheses so the operator
	 * keeps its grouping inside a larger expression, e.g. (a & b) = 0.
	 */
	public String render(List args, SessionFactoryImplementor factory) throws QueryException {
		if (args.size() != 2)
			throw new QueryException(this + "() takes two arguments");
		return "(" + args.get(0) + " & " + args.get(1) + ")";
	}
}
