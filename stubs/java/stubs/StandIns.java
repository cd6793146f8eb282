package stubs;

import com.mongodb.client.MongoClients;
import com.parablu.pcbd.dao.impl.PciAuthorizationTokensDaoImpl;
import com.pg.Start;

import java.nio.file.Path;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Starts the stand-ins (MongoDB loaded with a seed file, Microsoft Graph serving a data folder,
 * a BluKrypt gateway), points the program's settings at them and starts the program.
 * Arguments: [seed file, default stubs/seed.json] [Graph data folder, default stubs/graph].
 * -Dblukrypt.port sets the gateway's port (default 8443); -Dblukrypt.port=off leaves it stopped.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		String database = "parablu";
		String uri = new MongoStandIn().start();
		MongoStandIn.seed(uri, database, Path.of(args.length > 0 ? args[0] : "stubs/seed.json"));
		// the Graph stand-in takes the token the program will send: cloud 1's stored one
		PciAuthorizationTokensDaoImpl tokens = new PciAuthorizationTokensDaoImpl();
		tokens.setMongoTemplate(new MongoTemplate(MongoClients.create(uri), database));
		String token = tokens.getAccessTokenForODBBackup(1);
		String serviceRoot = new GraphStandIn(Path.of(args.length > 1 ? args[1] : "stubs/graph"), token).start();
		String gatewayPort = System.getProperty("blukrypt.port", "8443");
		if (!"off".equals(gatewayPort)) {
			System.out.println("BluKrypt gateway stand-in at " + new BluKryptStandIn().start(Integer.parseInt(gatewayPort)));
		}
		System.out.println("MongoDB stand-in at " + uri + ", Microsoft Graph stand-in at " + serviceRoot);
		System.setProperty("mongo.uri", uri);
		System.setProperty("mongo.database", database);
		System.setProperty("graph.serviceRoot", serviceRoot);
		Start.main(new String[0]);
	}
}
