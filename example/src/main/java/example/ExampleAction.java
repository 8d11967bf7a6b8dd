package example;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.support.jstl.BundleUtil;
import com.garlavo.savanna.support.struts.StrutsUtil;
import com.garlavo.savanna.support.struts.ValidateException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;

/**
 * The Struts action of the example web app. The parameter of its mapping (WEB-INF/struts-config*.xml) says
 * what it does; it answers in plain text:
 * <ul>
 * <li>messages: a message of each bundle of the module's resources, and one of BundleUtil (reloadable)</li>
 * <li>visit: stores the visit of the request's name (in the action's transaction) and counts the visits</li>
 * <li>fail: stores the visit too, then throws a ValidateException (handled by PageExceptionHandler)</li>
 * <li>errors: the messages stored by the validator or the exception handler, and the request's query</li>
 * <li>actions: the action paths of all modules</li>
 * </ul>
 */
public class ExampleAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        String what = mapping.getParameter();
        BeanManager bm = BeanManagerFactory.getBeanManager();
        if ("visit".equals(what) || "fail".equals(what))
        {
            // the table, out of the transaction (plain JDBC); then the visit, through the data source of the
            // JTA transaction
            update((DataSource) bm.getBean("jdbcDataSource"), "create table if not exists visit (name varchar(40))", null);
            update((DataSource) bm.getBean("dataSource"), "insert into visit values (?)", request.getParameter("name"));
            if ("fail".equals(what))
                throw new ValidateException("validate.duplicate", "name", request.getParameter("name"));
        }

        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        MessageResources res = getResources(request);
        Locale locale = getLocale(request);
        if ("errors".equals(what))
        {
            ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
            for (Iterator i = errors.properties(); i.hasNext();)
            {
                String property = (String) i.next();
                for (Iterator j = errors.get(property); j.hasNext();)
                {
                    ActionMessage m = (ActionMessage) j.next();
                    out.println(property + ": " + res.getMessage(locale, m.getKey(), m.getValues()));
                }
            }
            out.println("query: " + request.getQueryString());
        }
        else if ("visit".equals(what))
        {
            Connection con = ((DataSource) bm.getBean("dataSource")).getConnection();
            try
            {
                ResultSet rs = con.createStatement().executeQuery("select count(*) from visit");
                rs.next();
                out.println("visits: " + rs.getInt(1));
            }
            finally
            {
                con.close();
            }
        }
        else if ("actions".equals(what))
        {
            for (Iterator i = StrutsUtil.listActions(null, servlet.getServletContext()).iterator(); i.hasNext();)
                out.println(i.next());
        }
        else
        {
            out.println(res.getMessage(locale, "errors.required", "name"));
            out.println(res.getMessage(locale, "validate.duplicate", "ann"));
            out.println(BundleUtil.getBundle("messages.iptv.manage", locale).getString("validate.duplicate"));
        }
        return null;
    }

    private static void update(DataSource ds, String sql, String arg) throws Exception
    {
        Connection con = ds.getConnection();
        try
        {
            PreparedStatement ps = con.prepareStatement(sql);
            if (arg != null)
                ps.setString(1, arg);
            ps.executeUpdate();
        }
        finally
        {
            con.close();
        }
    }
}
