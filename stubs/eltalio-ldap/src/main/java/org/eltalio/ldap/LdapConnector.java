/*
 * Stand-in for org.eltalio.ldap.LdapConnector of the eltalio LDAP client library, which no
 * registry serves: one bound LDAP connection over JNDI, with the members that vCE calls.
 */
package org.eltalio.ldap;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LdapConnector {

    private final LdapContext ctx;

    /**
     * Binds to the first URL that answers; a failed bind throws. An empty password is refused,
     * since the server would take it as an anonymous bind.
     */
    public LdapConnector(String user, String password, String[] urls, boolean useSSL) throws NamingException {
        if (password == null || password.isEmpty()) {
            throw new AuthenticationException("Empty password for " + user);
        }
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, String.join(" ", urls));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("java.naming.ldap.attributes.binary", "GUID objectGUID");
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        if (useSSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        ctx = new InitialLdapContext(env, null);
    }

    public boolean isConnected() {
        try {
            ctx.getAttributes(new LdapName(""), new String[] {"objectClass"});
            return true;
        } catch (NamingException e) {
            return false;
        }
    }

    public void close() {
        try {
            ctx.close();
        } catch (NamingException e) {
            // already gone
        }
    }

    public Attributes getAttributes(String dn, String[] attrs) throws NamingException {
        return ctx.getAttributes(new LdapName(dn), attrs);
    }

    /** All attributes of the entry. */
    public Attributes getAttribute(String dn) throws NamingException {
        return ctx.getAttributes(new LdapName(dn));
    }

    public NamingEnumeration<SearchResult> searchRecursive(String base, String filter) throws NamingException {
        return searchRecursive(base, filter, null);
    }

    public NamingEnumeration<SearchResult> searchRecursive(String base, String filter, String[] attrs) throws NamingException {
        return ctx.search(new LdapName(base), filter, controls(attrs));
    }

    /** Searches the subtree with the paged-results control, collecting every page. */
    public ArrayList<SearchResult> searchRecursivePaged(String base, String filter, String[] attrs, int pageSize) throws Exception {
        ArrayList<SearchResult> results = new ArrayList<>();
        LdapContext paged = ctx.newInstance(new Control[] {new PagedResultsControl(pageSize, Control.CRITICAL)});
        try {
            byte[] cookie;
            do {
                NamingEnumeration<SearchResult> page = paged.search(new LdapName(base), filter, controls(attrs));
                while (page.hasMore()) {
                    results.add(page.next());
                }
                cookie = null;
                Control[] response = paged.getResponseControls();
                if (response != null) {
                    for (Control c : response) {
                        if (c instanceof PagedResultsResponseControl) {
                            cookie = ((PagedResultsResponseControl) c).getCookie();
                        }
                    }
                }
                paged.setRequestControls(new Control[] {new PagedResultsControl(pageSize, cookie, Control.CRITICAL)});
            } while (cookie != null && cookie.length > 0);
        } finally {
            paged.close();
        }
        return results;
    }

    public void modify(String dn, Attributes attrs) throws NamingException {
        ctx.modifyAttributes(new LdapName(dn), DirContext.REPLACE_ATTRIBUTE, attrs);
    }

    public void modifyadd(String dn, Attributes attrs) throws NamingException {
        ctx.modifyAttributes(new LdapName(dn), DirContext.ADD_ATTRIBUTE, attrs);
    }

    public void modifydel(String dn, Attributes attrs) throws NamingException {
        ctx.modifyAttributes(new LdapName(dn), DirContext.REMOVE_ATTRIBUTE, attrs);
    }

    public void createObject(String dn, Attributes attrs) throws NamingException {
        ctx.createSubcontext(new LdapName(dn), attrs).close();
    }

    public void rename(String dn, String newDn) throws NamingException {
        ctx.rename(new LdapName(dn), new LdapName(newDn));
    }

    public void remove(String dn) throws NamingException {
        ctx.destroySubcontext(new LdapName(dn));
    }

    public DirContext getSchema(String dn) throws NamingException {
        return ctx.getSchema(new LdapName(dn));
    }

    private static SearchControls controls(String[] attrs) {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(attrs);
        return sc;
    }
}
