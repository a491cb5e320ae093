// Stands in for the LDAP server that sand.ldap.LdapAdmin administers: UnboundID's in-memory directory server
// with the base <root> and ou=Users,<root>, the admin bind cn=admin,<root>, and no schema checks
// (so inetOrgPerson, posixAccount and radiusprofile entries are taken as they come).
package stub.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

public class LdapStub {

	/** Starts the server on 127.0.0.1:port for the given root and admin password. */
	public static InMemoryDirectoryServer start(int port, String root, String password)
			throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(root);
		config.setSchema(null);
		config.addAdditionalBindCredentials("cn=admin," + root, password);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + root, "objectClass: top", "objectClass: domain");
		server.add("dn: ou=Users," + root, "objectClass: top", "objectClass: organizationalUnit", "ou: Users");
		server.startListening();
		return server;
	}

	/** args: port root admin-password */
	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.shutDown(true)));
		System.out.println("ldap stand-in on 127.0.0.1:" + args[0] + " for " + args[1]);
		Thread.currentThread().join();
	}
}
