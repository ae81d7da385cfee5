/*
 * Runs the command-line client in a separate JVM against a folder tree under a temporary
 * directory, then checks its printed output and exit status. Before each test, makeServerFolder
 * builds the served folder with one text file and one binary file. The run method records the
 * child's exit code in status, which each test reads right after the call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts StatelessClient as its users do, in a child JVM, on a server folder made under server.root.
 */
public class StatelessClientTest
{
	/**
	 * The part after the first '/' names the folder made in makeServerFolder under server.root.
	 */
	private static final String ADDRESS = "user:pw@localhost:49201/My Project/View/Folder";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File root;
	private File folder;
	private File work;
	private int status;

	@Before
	public void makeServerFolder() throws IOException
	{
		root = temp.getRoot();
		folder = new File(root, "My Project/View/Folder");
		folder.mkdirs();
		write(folder, "notes.txt", "one\ntwo\nthree\n".getBytes());
		// The zero byte makes data.bin count as non-text, so diff reports it by byte position
		// rather than by lines.
		write(folder, "data.bin", new byte[] {1, 0, 2, 3});
		// work is left uncreated here, since checkout creates it.
		work = new File(root, "work");
	}

	private static void write(File folder, String name, byte[] bytes) throws IOException
	{
		Files.write(new File(folder, name).toPath(), bytes);
	}

	private String run(String... args) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-Dserver.root=" + root, "StatelessClient"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets tests match error messages in one string. Reading all
		// output before waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		status = process.waitFor();
		return output;
	}

	private static void assertContains(String output, String... parts)
	{
		for (String part : parts)
		{
			assertTrue(output, output.contains(part));
		}
	}

	@Test
	public void listPrintsARowPerFileWithoutCountingTheHeader() throws Exception
	{
		String output = run("list", "-p", ADDRESS);
		// Rows come in name order, so data.bin is the first row after the header.
		assertTrue(output, output.startsWith("Name,Revision,Modified\ndata.bin,"));
		assertContains(output, "\nnotes.txt,", "\n2 rows returned\n");
		assertEquals(0, status);
	}

	@Test
	public void checkoutCopiesTheFilesAndPrintsNoCount() throws Exception
	{
		String output = run("co", "-p", ADDRESS, "-fp", work.getPath());
		assertTrue(output, output.startsWith("Command completed successfully"));
		assertEquals("one\ntwo\nthree\n", Files.readString(new File(work, "notes.txt").toPath()));
		assertTrue(new File(work, "data.bin").isFile());
		assertEquals(0, status);
	}

	@Test
	public void diffReportsEachKindOfDifference() throws Exception
	{
		write(folder, "gone.txt", "gone\n".getBytes());
		run("co", "-p", ADDRESS, "-fp", work.getPath());
		String output = run("diff", "-p", ADDRESS, "-fp", work.getPath());
		// After checkout all three files match, so the run reports every compared file as
		// equivalent.
		assertContains(output, "3 rows returned.\nAll compared files are equivalent.\n");

		write(folder, "same.txt", "same\n".getBytes());
		write(work, "same.txt", "same\n".getBytes());
		write(work, "notes.txt", "one\nTWO\nthree\n".getBytes());
		write(work, "data.bin", new byte[] {1, 0, 2, 4});
		new File(work, "gone.txt").delete();
		write(work, "new.txt", "new\n".getBytes());
		output = run("diff", "-p", ADDRESS, "-fp", work.getPath());
		// data.bin first differs at index 3 (3 versus 4), and notes.txt differs on its second
		// line. same.txt is equal on both sides, which gives five rows in all.
		assertContains(output, "Binary files differ: char 3\n", "No revision of file: gone.txt exists on target.\n",
			"No revision of file: new.txt exists on source.\n", "\n-two\n+TWO\n", "The revisions are identical.\n",
			"5 rows returned.\nAn error condition occurred.\nAt least one file is different.\n");
		assertFalse(output, output.contains("equivalent"));
		// Found differences still end with status 0; only failures give 1.
		assertEquals(0, status);
	}

	@Test
	public void failuresPrintTheErrorAndExitWithStatusOne() throws Exception
	{
		assertEquals("com.starteam.exceptions.SDKRuntimeException: Unknown command: frob\n", run("frob", "-p", ADDRESS));
		assertEquals(1, status);
		assertEquals("Folder not found on the server: Nowhere\n", run("list", "-p", "user:pw@localhost:49201/Nowhere"));
		assertEquals(1, status);
		// notes.txt is a plain file, so the checkout directory beneath it cannot be created.
		String output = run("co", "-p", ADDRESS, "-fp", new File(folder, "notes.txt/sub").getPath());
		assertTrue(output, output.endsWith("notes.txt/sub: Not a directory\n"));
		assertEquals(1, status);
	}
}
