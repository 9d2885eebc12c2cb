/*
 * Stand-in for org.eltalio.ldap.LdapAdapterException of the eltalio LDAP client library, which no
 * registry serves: the error that vCE's LDAP code throws for a request it cannot send.
 */
package org.eltalio.ldap;

public class LdapAdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    public LdapAdapterException(String message) {
        super(message);
    }
}
