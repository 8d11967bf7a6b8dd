package com.garlavo.savanna.support.junit;

import java.util.ArrayList;
import java.util.List;

/**
 * This bean will set by test config file to specify names 
 * of datasource that will be used for running tests.
 */
public class TestDataSource {
    /**
     * Static, so names from every instance accumulate in setName call order; duplicates are kept.
     */
    private static List m_list = new ArrayList();
    
    public TestDataSource() { }
    
    public void setName(String s) {
        m_list.add(s);
    }
    
    public static String[] list() {
        return (String[])m_list.toArray(new String[m_list.size()]);
    }
}
