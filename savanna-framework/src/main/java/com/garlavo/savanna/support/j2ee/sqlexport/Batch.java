/*
 * Holds one row of statement parameters, numbered from 1, plus a generated id that index 0 stands
 * for, and gathers warnings about values that were missing when read. Callers fill it through
 * setParameter and setGeneratedId, then read it through getParamter; asking for index 0 returns
 * the id and, if none was set, records a warning under parameter 0 while still returning null.
 */
package com.garlavo.savanna.support.j2ee.sqlexport;

class Batch {
    private Object[] parameters;
    private Object generatedId;
    private StringBuffer warnings;

    Batch(int count) {
        parameters = new Object[count];
    }

    Object assertGeneratedId() {
        if (generatedId == null) {
            setWarning(0, "The generated id is not set");
        }
        return generatedId;
    }

    /**
     * Returns the number of parameters
     */
    int getCount() {
        return parameters.length;
    }

    /**
     * Set the parameter with index started from 1.
     *
     * @param index started from 1.
     */
    void setParameter(int index, Object param) {
        // Index 0 or any index above getCount() is out of range for the array and throws.
        parameters[index - 1] = param;
    }

    Object getParamter(int index) {
        if (index == 0) {
            return assertGeneratedId();
        } else {
            return parameters[index - 1];
        }
    }

    Object[] getParameters() {
        return parameters;
    }

    void setGeneratedId(Object id) {
        this.generatedId = id;
    }

    Object getGeneratedId() {
        return generatedId;
    }

    void setWarning(int parameterIndex, String warning) {
        if (warnings == null) {
            warnings = new StringBuffer("Warnings: ");
        }
        warnings.append("Parameter ").append(parameterIndex).append(": ").append(warning).append(";\u3000");
    }

    boolean hasWarnings() {
        return warnings != null;
    }

    /**
     * warnings stays null until the first setWarning, so call hasWarnings first.
     */
    String getWarnings() {
        return warnings.toString();
    }
}
