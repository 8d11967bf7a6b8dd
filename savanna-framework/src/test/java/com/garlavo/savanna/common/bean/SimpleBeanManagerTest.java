/*
 * Loads a bean file into SimpleBeanManager and checks, through TestBeans.Life, that the container
 * names beans, injects the manager and a factory's product, initialises each bean once and shares
 * singletons.
 */
package com.garlavo.savanna.common.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SimpleBeanManagerTest
{
    @Test
    public void loadsBeanFileWithCallbacksFactoriesAndAwareBeans()
    {
        String url = getClass().getResource("/beans/simple-beans.xml").toString();
        SimpleBeanManager bm = new SimpleBeanManager(new String[] {url});

        TestBeans.Life life = (TestBeans.Life) bm.getBean("life");
        assertEquals("life", life.name);
        assertSame(bm, life.beanManager);
        // inits is 1 even though life is also injected into owner.
        assertEquals(1, life.inits);
        assertEquals("made of wood", life.product);
        assertEquals("made of wood", bm.getBean("product"));
        // one singleton, created once though another bean refers to it
        assertSame(life, ((TestBeans.Life) bm.getBean("owner")).product);
        // Two Life beans, life and owner, as the cast above shows.
        assertEquals(2, bm.getBeanNames(TestBeans.Life.class).length);
    }
}
