package com.garlavo.savanna.support.junit;

/**
 * A test that is run against each data source named by the
 * TestDataSource beans: TestUtil.createTestsByDataSource gives
 * every copy of it the name of its data source.
 */
public interface TestDataSourceAware {
    /**
     * Receives the name of the data source this copy of the test runs against.
     */
    public void setDataSourceName(String name);
}
