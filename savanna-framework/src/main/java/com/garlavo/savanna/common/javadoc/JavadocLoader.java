package com.garlavo.savanna.common.javadoc;

import java.util.Map;

/**
 * Strategy for loading a javadoc. The javadoc does not need to come from an external source
 * like XML. Different loaders can convert internally or externally as needed.
 */
public interface JavadocLoader {

    /**
     * Populate a <code>Map</code> of <code>ClassJavadoc</code> instances.
     *
     * @param map Write javadoc here.
     * @return Javadoc map.
     */
    public Map loadJavadocs(Map map);

}
