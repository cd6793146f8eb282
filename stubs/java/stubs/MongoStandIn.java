package stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * Stand-in for the MongoDB server: an in-memory mongo-java-server on a localhost port,
 * loaded from a seed JSON file ({"collection": [documents...], ...}).
 */
public class MongoStandIn {

	private final MongoServer server = new MongoServer(new MemoryBackend());

	/** starts on a free localhost port and returns the connection string */
	public String start() {
		server.bind("localhost", 0);
		return "mongodb://localhost:" + server.getLocalAddress().getPort();
	}

	public void stop() {
		server.shutdownNow();
	}

	@SuppressWarnings("unchecked")
	public static void seed(String uri, String database, Path seedFile) throws IOException {
		Document seed = Document.parse(Files.readString(seedFile));
		try (MongoClient client = MongoClients.create(uri)) {
			MongoDatabase db = client.getDatabase(database);
			for (Map.Entry<String, Object> collection : seed.entrySet()) {
				db.getCollection(collection.getKey()).insertMany((List<Document>) collection.getValue());
			}
		}
	}
}
