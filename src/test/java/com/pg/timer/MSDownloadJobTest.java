/*
 * Checks the OneDrive backup job by calling its processUser for the fixture's user and cloud, then
 * reading what it wrote under the user's OneDrive backup folder, along with the device's eventHub
 * status and stored delta links. Each test gets a new BackupFixture in its own temporary folder,
 * and tearDown stops it. Tests that run the job twice first clear the eventHub record and the
 * written backup, so the second run's output shows only what that run fetched.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.graph.helper.Graph;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.data.mongodb.core.query.Update;

class MSDownloadJobTest {

	@TempDir
	Path work;
	BackupFixture fixture;
	/**
	 * JUnit makes a new test instance for each test method by default, so each test starts with a
	 * new job.
	 */
	MSDownloadJob job = new MSDownloadJob();
	Path drive;

	@BeforeEach
	void setUp() throws Exception {
		fixture = new BackupFixture(work);
		job.setMsService(fixture.msService);
		drive = fixture.userBackup.resolve("OneDrive");
	}

	@AfterEach
	void tearDown() {
		fixture.stop();
	}

	/**
	 * The same policy goes in as both policy arguments. Passing true for policyModified makes the
	 * job fetch the whole drive again rather than continue from the stored delta link, as the
	 * third test checks.
	 */
	private void runBackup(boolean policyModified) {
		OfficeBackupPolicy policy = fixture.policy();
		job.processUser(fixture.user(), fixture.cloud(), policy, policy, policyModified);
	}

	@Test
	void backsUpThePolicyFoldersButNotTheExcludedOnes() throws Exception {
		runBackup(false);

		assertEquals("Quarterly plan: ship the back end.\n", Files.readString(drive.resolve("Documents/plan.txt")));
		assertTrue(Files.exists(drive.resolve("Documents/Reports/q3.txt")));
		assertTrue(Files.exists(drive.resolve("Pictures/holiday.txt")));
		assertFalse(Files.exists(drive.resolve("Documents/Private/salary.txt")), "excluded folder");
		assertFalse(Files.exists(drive.resolve("Music/playlist.txt")), "not a policy folder");
		assertEquals("COMPLETED", fixture.eventHubStatus("alice-onedrive"));
		// The stored delta link of the drive is kept under the key "root" on the OneDrive device
		// of cloud 1.
		assertNotNull(fixture.msService.getODDeviceForUserName(1, BackupFixture.USER).getDeltaLinks().get("root"));
	}

	@Test
	void backsUpTheWholeDriveWhenThePolicyListsNoFolder() {
		OfficeBackupPolicy policy = fixture.policy();
		policy.setOdBackupFolders(null);
		job.processUser(fixture.user(), fixture.cloud(), policy, policy, false);

		assertTrue(Files.exists(drive.resolve("Music/playlist.txt")));
		assertFalse(Files.exists(drive.resolve("Documents/Private/salary.txt")), "excluded folder");
	}

	@Test
	void nextRunFetchesOnlyWhatChangedAndAllOnceThePolicyChanged() throws Exception {
		runBackup(false);
		// Clearing the eventHub of cloud 1 and deleting the written backup means that only files
		// fetched by the second run exist afterwards.
		fixture.msService.removeOldEventHub(1);
		fixture.deleteBackup();
		fixture.change("drive/Documents/Reports/q3.txt", "Revenue grew 5% in Q3.\n");

		runBackup(false);
		assertEquals("Revenue grew 5% in Q3.\n", Files.readString(drive.resolve("Documents/Reports/q3.txt")));
		assertFalse(Files.exists(drive.resolve("Documents/plan.txt")), "unchanged file fetched again");

		fixture.msService.removeOldEventHub(1);
		runBackup(true);
		assertTrue(Files.exists(drive.resolve("Documents/plan.txt")), "a modified policy starts over");
	}

	@Test
	void aFileThatCannotBeWrittenIsFetchedAgainNextRun() throws Exception {
		Files.createDirectories(drive);
		// A plain file named Documents sits where the folder must be created, so the writes of
		// Documents/plan.txt and everything beneath it fail in this run.
		Files.writeString(drive.resolve("Documents"), "a file where the folder goes");
		runBackup(false);

		Files.delete(drive.resolve("Documents"));
		// Removing the device's eventHub entries directly lets the next run start. That run must
		// fetch plan.txt again, so the failed write must not have been treated as backed up.
		fixture.mongoTemplate.remove(query(where("actionToDeviceUUID").is("alice-onedrive")), "eventHub");
		runBackup(false);
		assertTrue(Files.exists(drive.resolve("Documents/plan.txt")));
	}

	@Test
	void aGraphProviderKeepsTheTokenItWasAskedWith() {
		// The second getInstance call with another token must not change the token held by the
		// instance returned first.
		Graph first = Graph.getInstance("first-token");
		Graph.getInstance("second-token");
		assertEquals("first-token", first.getAccessToken());
	}

	@Test
	void skipsABlockedOrDeferredDevice() throws Exception {
		// A blocked device gets neither a backup folder nor an eventHub record.
		fixture.mongoTemplate.updateFirst(query(where("deviceUUID").is("alice-onedrive")),
				new Update().set("blocked", true), Device.class);
		runBackup(false);
		assertFalse(Files.exists(drive));
		assertNull(fixture.eventHubStatus("alice-onedrive"));

		fixture.mongoTemplate.updateFirst(query(where("deviceUUID").is("alice-onedrive")),
				new Update().set("blocked", false), Device.class);
		// After the block is lifted, a deferred backup for the same device must still stop the
		// run.
		fixture.msService.updateDeferredBkp(BackupFixture.USER, "alice-onedrive");
		runBackup(false);
		assertFalse(Files.exists(drive), "deferred device");
	}
}
