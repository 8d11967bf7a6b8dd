package com.garlavo.savanna.support.j2ee;

import com.garlavo.savanna.common.logger.Logger;
import com.garlavo.savanna.common.util.NestedRuntimeException;

import java.lang.reflect.Method;

import javax.sql.DataSource;

/**
 * Sets the <code>sendStringParametersAsUnicode</code> property of the SQL
 * Server drivers' data sources (Microsoft's and jTDS): with
 * <code>false</code> the string parameters go as VARCHAR, so that indexes on
 * VARCHAR columns are used. Other data sources do not have it and are left
 * as they are.
 */
public class SendStringParametersAsUnicodeSetter
{
    /**
     * One shared instance; it holds no state.
     */
    private static SendStringParametersAsUnicodeSetter m_instance = new SendStringParametersAsUnicodeSetter();

    public static SendStringParametersAsUnicodeSetter getInstance()
    {
        return m_instance;
    }

    public void setSendStringParametersAsUnicode(DataSource target, boolean unicode)
    {
        Method m;
        try
        {
            // The method is looked up by name on the data source's class, so no driver class is
            // needed at compile time. Only a public method is found.
            m = target.getClass().getMethod("setSendStringParametersAsUnicode", new Class[] {boolean.class});
        }
        catch (NoSuchMethodException ex)
        {
            Logger log = Logger.getInstance(getClass());
            if (log.isDebugEnabled())
                log.debug("No sendStringParametersAsUnicode in " + target.getClass().getName());
            return;
        }
        try
        {
            m.invoke(target, new Object[] {Boolean.valueOf(unicode)});
        }
        catch (Exception ex)
        {
            // A data source that has the method but fails to run it is reported as a failure, not
            // skipped.
            throw new NestedRuntimeException(ex);
        }
    }
}
