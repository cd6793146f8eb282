/*
 * Brings up a database and a Graph endpoint for backup tests and wires the real MSServiceImpl to
 * both, so tests can call its delta methods and inspect the results on disk and in MongoDB. The
 * Graph data is copied into the work folder, so change can alter it without touching the shared
 * files. Helpers read an event hub status, change a Graph file, delete the local backup, and stop
 * both services, Graph first.
 */
package com.pg.timer;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.impl.PciAuthorizationTokensDaoImpl;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveTokenUtil;
import com.pg.service.impl.MSServiceImpl;
import com.mongodb.client.MongoClients;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoTemplate;

import stubs.GraphStandIn;
import stubs.MongoStandIn;

/** The example seed in the MongoDB stand-in, a copy of the example Graph data behind the Graph stand-in, and the real MSServiceImpl. */
class BackupFixture {

	/**
	 * Every helper works on this one user.
	 */
	static final String USER = "alice@example.com";

	final MongoStandIn mongo = new MongoStandIn();
	final String uri;
	final MongoTemplate mongoTemplate;
	final GraphStandIn graph;
	final String graphServiceRoot;
	final MSServiceImpl msService = new MSServiceImpl();
	final Path graphData;
	final Path userBackup;

	BackupFixture(Path work) throws IOException {
		uri = mongo.start();
		MongoStandIn.seed(uri, "parablu", Path.of("stubs/seed.json"));
		mongoTemplate = new MongoTemplate(MongoClients.create(uri), "parablu");
		graphData = work.resolve("graph");
		// Files.walk visits a folder before its contents, so each directory is copied (which
		// creates it empty) before any file inside it. The first entry, the root itself,
		// relativizes to an empty path and so creates graphData.
		try (Stream<Path> files = Files.walk(Path.of("stubs/graph"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// COPY_ATTRIBUTES keeps the original modification times on the copies.
				Files.copy(file, graphData.resolve(Path.of("stubs/graph").relativize(file).toString()),
						StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		graph = new GraphStandIn(graphData, "example-graph-token");
		msService.setMongoTemplate(mongoTemplate);
		// start returns the service root, and MSServiceImpl sends every Graph request there
		// through getGraphClient.
		graphServiceRoot = graph.start();
		msService.setGraphServiceRoot(graphServiceRoot);
		PciAuthorizationTokensDaoImpl tokens = new PciAuthorizationTokensDaoImpl();
		tokens.setMongoTemplate(mongoTemplate);
		// getGraphClient asks OneDriveTokenUtil for its access token, so the token DAO is wired in
		// before any backup call.
		OneDriveTokenUtil.getInstance().setPciAuthorizationTokensDao(tokens);
		// getBackupFolder reads this static mount point on each call, and it stays set for later
		// tests in the same JVM.
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(work.resolve("mnt").toString());
		// Follows getBackupFolder's layout, mount/cloud name/user, for a cloud named cloud1.
		userBackup = work.resolve("mnt/cloud1/" + USER);
	}

	Cloud cloud() {
		return msService.getCloud(1);
	}

	User user() {
		return msService.getUserInfo(1, USER);
	}

	OfficeBackupPolicy policy() {
		return msService.getOfficeBackupPolicyForUserName(1, USER);
	}

	/** status of the device's event hub, null when there is none */
	String eventHubStatus(String deviceUUID) {
		Document hub = mongoTemplate.findOne(query(where("actionToDeviceUUID").is(deviceUUID)), Document.class, "eventHub");
		return hub == null ? null : hub.getString("odStatus");
	}

	/** changes a file of the Graph data after the last delta */
	void change(String file, String content) throws IOException {
		Path changed = graphData.resolve(USER + "/" + file);
		Files.createDirectories(changed.getParent());
		Files.writeString(changed, content);
		// Dates the change one second past now, so it is later than any time recorded before this
		// call.
		changed.toFile().setLastModified(System.currentTimeMillis() + 1000);
	}

	void deleteBackup() throws IOException {
		try (Stream<Path> files = Files.walk(userBackup)) {
			// Reverse order lists children before their parents, so each folder is already empty
			// when File.delete reaches it.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	void stop() {
		graph.stop();
		mongo.stop();
	}
}
