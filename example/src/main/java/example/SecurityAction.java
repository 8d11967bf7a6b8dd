package example;

import com.garlavo.savanna.common.bean.BeanManager;
import com.garlavo.savanna.common.bean.BeanManagerFactory;
import com.garlavo.savanna.common.service.ReadWriteDBFlagMarker;
import com.garlavo.savanna.common.util.TransactionUtil;
import com.garlavo.savanna.security.AuthenticationService;
import com.garlavo.savanna.security.SecurityContext;
import com.garlavo.savanna.security.sso.SSOAuthenticationService;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The example's logins and the work behind its web filters (WEB-INF/struts-config.xml); it answers in plain
 * text. The parameter of its mapping says what it does:
 * <ul>
 * <li>login: the request's <code>user</code>, <code>password</code> and <code>group</code> (default 1) through
 * the bean authenticationService (user logins), or adminAuthenticationService with <code>type=admin</code>;
 * the SecurityContext, or the LoginException. Without <code>user</code>: "login required"</li>
 * <li>sso: the external id <code>id</code> (<code>login|type|group</code>) through ssoAuthenticationService</li>
 * <li>logout</li>
 * <li>whoami: the session's SecurityContext</li>
 * <li>txn: the status of the JTA transaction it runs in and the read-write flag; marks the flag, stores the
 * visit of <code>name</code>, and with <code>rollback=true</code> marks the transaction rollback-only</li>
 * </ul>
 */
public class SecurityAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        String what = mapping.getParameter();
        BeanManager bm = BeanManagerFactory.getBeanManager();
        AuthenticationService auth = (AuthenticationService) bm.getBean("authenticationService");
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        Map context = new HashMap();
        context.put(AuthenticationService.CONTEXT_HTTP_SERVLET_REQUEST, request);
        try
        {
            if ("login".equals(what) && request.getParameter("user") == null)
                out.println("login required");
            else if ("login".equals(what))
            {
                if ("admin".equals(request.getParameter("type")))
                    auth = (AuthenticationService) bm.getBean("adminAuthenticationService");
                String group = request.getParameter("group");
                print(out, auth.authenticate(request.getParameter("user"), request.getParameter("password"),
                    group == null ? 1 : Integer.parseInt(group), context));
            }
            else if ("sso".equals(what))
                print(out, ((SSOAuthenticationService) bm.getBean("ssoAuthenticationService")).authenticate(
                    request.getParameter("id"), context));
            else if ("logout".equals(what))
            {
                auth.logout();
                out.println("logged out");
            }
            else if ("whoami".equals(what))
                print(out, auth.getCurrentSecurityContext());
            else if ("txn".equals(what))
            {
                UserTransaction utx = TransactionUtil.getUserTransaction();
                out.println("transaction: " + utx.getStatus() + ", read-write: " + ReadWriteDBFlagMarker.isReadWriteDB());
                ReadWriteDBFlagMarker.markReadWriteFlag();
                Connection con = ((DataSource) bm.getBean("jdbcDataSource")).getConnection();
                try
                {
                    con.createStatement().execute("create table if not exists visit (name varchar(40))");
                }
                finally
                {
                    con.close();
                }
                con = ((DataSource) bm.getBean("dataSource")).getConnection();
                try
                {
                    PreparedStatement ps = con.prepareStatement("insert into visit values (?)");
                    ps.setString(1, request.getParameter("name"));
                    ps.executeUpdate();
                }
                finally
                {
                    con.close();
                }
                if ("true".equals(request.getParameter("rollback")))
                    utx.setRollbackOnly();
            }
        }
        catch (LoginException ex)
        {
            out.println("refused: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
        return null;
    }

    /** the principal's name and the permissions, sorted */
    private static void print(PrintWriter out, SecurityContext sc)
    {
        if (sc == null)
        {
            out.println("not logged in");
            return;
        }
        String[] names = new String[sc.getPermissions().length];
        for (int n = 0; n < names.length; n++)
            names[n] = sc.getPermissions()[n].getName();
        Arrays.sort(names);
        out.println(sc.getPrincipal().getName() + " " + Arrays.asList(names));
    }
}
