/*
 * Stand-in for the eDirectory LDAP server, which can't be had here: an UnboundID in-memory
 * directory on a loopback port with the standard schema plus the eDirectory attribute types and
 * classes that vCE uses (edirectory-schema.ldif), optionally the vCE schema as a prepared
 * directory holds it (vce-schema.ldif), and seed entries. Every entry added over LDAP gets a
 * 16-byte binary GUID; timestamps are returned in eDirectory's form (yyyyMMddHHmmssZ); a modify that
 * replaces objectClass keeps top, which eDirectory takes as implied; like eDirectory, it keeps the
 * membership references to an entry in step when the entry is renamed or deleted.
 * It also stands in for a school's Active Directory: a second naming context dc=schule,dc=local
 * with the AD attributes vCE reads (ad-schema.ldif, entries in ad.ldif) and AD's bind names,
 * SCHULE\name and the plain name, each bound as the entry with that sAMAccountName.
 */
package de.cysatro.vce.stubs.directory;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ReadOnlyAddRequest;
import com.unboundid.ldap.sdk.ReadOnlyModifyRequest;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

public final class DirectoryStandIn {

    public static final String DEFAULT_BASE = "o=vce";
    public static final String DEFAULT_BIND_DN = "cn=admin,o=vce";
    public static final String DEFAULT_PASSWORD = "secret";
    public static final int DEFAULT_PORT = 10389;
    public static final String AD_BASE = "dc=schule,dc=local";
    public static final String AD_DOMAIN = "SCHULE";

    private static final SecureRandom RANDOM = new SecureRandom();

    private DirectoryStandIn() {
    }

    /**
     * Starts the directory on 127.0.0.1:port (0 takes a free port).
     *
     * @param vceSchema whether the vCE schema is already in place, as after the migrator has run
     * @param ldifs LDIF files loaded in order; with none, only the base entry is created
     */
    public static InMemoryDirectoryServer start(int port, String base, String bindDN, String password,
            boolean vceSchema, List<File> ldifs) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base, AD_BASE);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
                InetAddress.getLoopbackAddress(), port, null));
        config.addAdditionalBindCredentials(bindDN, password);
        List<Schema> schemas = new ArrayList<>();
        schemas.add(Schema.getDefaultStandardSchema());
        schemas.add(readSchema("edirectory-schema.ldif"));
        schemas.add(readSchema("ad-schema.ldif"));
        if (vceSchema) {
            schemas.add(readSchema("vce-schema.ldif"));
        }
        // The merged subschema entry must keep cn: schema, or schema modifies are refused.
        Entry schemaEntry = Schema.mergeSchemas(schemas.toArray(new Schema[0])).getSchemaEntry().duplicate();
        schemaEntry.setAttribute("cn", "schema");
        config.setSchema(new Schema(schemaEntry));
        // Values are not checked against their attribute syntax, as eDirectory lets them through.
        config.setEnforceAttributeSyntaxCompliance(false);
        config.setEnforceSingleStructuralObjectClass(false);
        config.setReferentialIntegrityAttributes("member", "equivalentToMe", "groupMembership", "securityEquals");
        EDirectoryInterceptor interceptor = new EDirectoryInterceptor();
        config.addInMemoryOperationInterceptor(interceptor);

        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        interceptor.server = server;
        if (ldifs.isEmpty()) {
            server.add(new Entry(base, new Attribute("objectClass", "top", "organization"),
                    new Attribute("o", base.substring(base.indexOf('=') + 1)),
                    new Attribute("GUID", newGuid())));
        }
        for (File ldif : ldifs) {
            try (LDIFReader reader = new LDIFReader(ldif)) {
                Entry entry;
                while ((entry = reader.readEntry()) != null) {
                    if (!entry.hasAttribute("GUID")) {
                        entry.addAttribute("GUID", newGuid());
                    }
                    server.add(entry);
                }
            }
        }
        server.startListening();
        return server;
    }

    private static Schema readSchema(String resource) throws Exception {
        try (InputStream in = DirectoryStandIn.class.getResourceAsStream("/" + resource);
                LDIFReader reader = new LDIFReader(in)) {
            return new Schema(reader.readEntry());
        }
    }

    static byte[] newGuid() {
        byte[] guid = new byte[16];
        RANDOM.nextBytes(guid);
        return guid;
    }

    /**
     * Stamps a GUID on every new entry and gives timestamps eDirectory's form. A bind name that is
     * no DN is taken as AD's SCHULE\name or name and bound as the AD entry with that
     * sAMAccountName, so the directory checks the password of that entry. As in eDirectory, an
     * entry keeps top when a modify replaces its object classes.
     */
    static final class EDirectoryInterceptor extends InMemoryOperationInterceptor {

        InMemoryDirectoryServer server;

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            if (name.isEmpty() || DN.isValidDN(name)) {
                return;
            }
            int slash = name.indexOf('\\');
            SearchResultEntry entry = slash >= 0 && !name.substring(0, slash).equalsIgnoreCase(AD_DOMAIN) ? null
                    : server.searchForEntry(AD_BASE, SearchScope.SUB,
                            Filter.createEqualityFilter("sAMAccountName", name.substring(slash + 1)));
            if (entry == null) {
                throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "No AD account " + name);
            }
            request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), bind.getControls()));
        }

        @Override
        public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
            ReadOnlyAddRequest add = request.getRequest();
            if (!add.hasAttribute("GUID")) {
                AddRequest withGuid = add.duplicate();
                withGuid.addAttribute("GUID", newGuid());
                request.setRequest(withGuid);
            }
        }

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
            List<Modification> mods = new ArrayList<>();
            boolean changed = false;
            for (Modification mod : request.getRequest().getModifications()) {
                if (mod.getModificationType() == ModificationType.REPLACE && mod.hasValue()
                        && mod.getAttributeName().equalsIgnoreCase("objectClass")
                        && Arrays.stream(mod.getValues()).noneMatch("top"::equalsIgnoreCase)) {
                    String[] values = Arrays.copyOf(mod.getValues(), mod.getValues().length + 1);
                    values[values.length - 1] = "top";
                    mod = new Modification(ModificationType.REPLACE, mod.getAttributeName(), values);
                    changed = true;
                }
                mods.add(mod);
            }
            if (changed) {
                ModifyRequest withTop = request.getRequest().duplicate();
                withTop.setModifications(mods);
                request.setRequest(withTop);
            }
        }

        @Override
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            Entry entry = result.getSearchEntry().duplicate();
            boolean changed = false;
            for (String name : new String[] {"createTimestamp", "modifyTimestamp"}) {
                String value = entry.getAttributeValue(name);
                if (value != null && value.indexOf('.') > 0) {
                    entry.setAttribute(name, value.substring(0, value.indexOf('.')) + "Z");
                    changed = true;
                }
            }
            if (changed) {
                result.setSearchEntry(entry);
            }
        }
    }

    /**
     * Starts the directory and keeps it running. Arguments: [--port N] [--base DN] [--bind-dn DN]
     * [--password PW] [--no-vce-schema] [--empty] [LDIF files...]; defaults 10389, o=vce,
     * cn=admin,o=vce, secret, and stubs/directory/seed.ldif with the AD tree stubs/directory/ad.ldif
     * when no file is named. --empty loads no file: only the base entry.
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String base = DEFAULT_BASE;
        String bindDN = DEFAULT_BIND_DN;
        String password = DEFAULT_PASSWORD;
        boolean vceSchema = true;
        boolean empty = false;
        List<File> ldifs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--base": base = args[++i]; break;
                case "--bind-dn": bindDN = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--no-vce-schema": vceSchema = false; break;
                case "--empty": empty = true; break;
                default: ldifs.add(new File(args[i]));
            }
        }
        if (ldifs.isEmpty() && !empty) {
            ldifs.add(new File("stubs/directory/seed.ldif"));
            ldifs.add(new File("stubs/directory/ad.ldif"));
        }
        InMemoryDirectoryServer server = start(port, base, bindDN, password, vceSchema, ldifs);
        System.out.println("Directory stand-in listening on 127.0.0.1:" + server.getListenPort()
                + ", base " + base + ", bind " + bindDN);
    }
}
