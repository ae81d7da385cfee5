// Stand-in for the SDK's CommandProcessor, whose server can't be had here. A folder on this machine,
// named by the system property server.root (default: the current folder), serves in place of the
// server. It keeps no history: a file's revision is the CRC32 of its bytes.
package com.starteam;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.starteam.exceptions.SDKRuntimeException;
import com.starteam.exceptions.ServerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class CommandProcessor
{
	// A double-quoted value, kept whole without its quotes, or a run of non-blanks.
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|\\S+");

	private boolean results;
	private boolean header;

	/**
	 * Runs one command: list -p ADDR, co -p ADDR -fp DIR, or diff -p ADDR -fp DIR [file ...].
	 */
	public String[][] execute(String command) throws ServerException, IOException
	{
		List<String> tokens = new ArrayList<>();
		for (Matcher m = TOKEN.matcher(command); m.find(); )
		{
			tokens.add(m.group(1) != null ? m.group(1) : m.group());
		}
		if (tokens.isEmpty())
		{
			throw new SDKRuntimeException("No command given");
		}

		// An option takes the token after it as its value; other tokens are file names.
		Map<String, String> options = new HashMap<>();
		List<String> files = new ArrayList<>();
		for (int i = 1; i < tokens.size(); i++)
		{
			if (tokens.get(i).startsWith("-") && i + 1 < tokens.size())
			{
				options.put(tokens.get(i), tokens.get(++i));
			}
			else
			{
				files.add(tokens.get(i));
			}
		}

		String name = tokens.get(0).toLowerCase();
		results = !name.equals("co");
		header = name.equals("list");
		switch (name)
		{
			case "list":
				return list(server(options));
			case "co":
				return checkout(server(options), new File(option(options, "-fp")));
			case "diff":
				return diff(server(options), new File(option(options, "-fp")), files);
			default:
				throw new SDKRuntimeException("Unknown command: " + tokens.get(0));
		}
	}

	public boolean canReturnResults()
	{
		return results;
	}

	public boolean canReturnHeader()
	{
		return header;
	}

	private static String option(Map<String, String> options, String name)
	{
		String value = options.get(name);
		if (value == null)
		{
			throw new SDKRuntimeException("Missing required option " + name);
		}
		return value;
	}

	// "user:password@host:port/Project/View/Folder": the part after the first '/' is a path under server.root.
	private static File server(Map<String, String> options) throws ServerException
	{
		String path = option(options, "-p");
		path = path.substring(path.indexOf('/') + 1);
		File folder = new File(System.getProperty("server.root", "."), path);
		if (!folder.isDirectory())
		{
			throw new ServerException("Folder not found on the server: " + path);
		}
		return folder;
	}

	private static TreeSet<String> names(File folder)
	{
		TreeSet<String> names = new TreeSet<>();
		File[] files = folder.listFiles(File::isFile);
		for (File file : files == null ? new File[0] : files)
		{
			names.add(file.getName());
		}
		return names;
	}

	private static byte[] read(File file) throws IOException
	{
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	// Name, revision, modified time and text flag of a file, or four nulls when it is missing.
	private static String[] describe(File file, byte[] bytes)
	{
		if (bytes == null)
		{
			return new String[4];
		}
		CRC32 crc = new CRC32();
		crc.update(bytes);
		boolean text = true;
		for (byte b : bytes)
		{
			text = text && b != 0;
		}
		return new String[] {file.getName(), Long.toHexString(crc.getValue()),
			Instant.ofEpochMilli(file.lastModified()).toString(), text ? "1" : "0"};
	}

	private static String[][] list(File server) throws IOException
	{
		List<String[]> rows = new ArrayList<>();
		rows.add(new String[] {"Name", "Revision", "Modified"});
		for (String name : names(server))
		{
			File file = new File(server, name);
			rows.add(Arrays.copyOf(describe(file, read(file)), 3));
		}
		return rows.toArray(new String[0][]);
	}

	private static String[][] checkout(File server, File work) throws IOException
	{
		Files.createDirectories(work.toPath());
		for (String name : names(server))
		{
			Files.copy(new File(server, name).toPath(), new File(work, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new String[0][];
	}

	private static String[][] diff(File server, File work, List<String> files) throws IOException
	{
		TreeSet<String> names = new TreeSet<>(files);
		if (names.isEmpty())
		{
			names.addAll(names(server));
			names.addAll(names(work));
		}
		List<String[]> rows = new ArrayList<>();
		for (String name : names)
		{
			File source = new File(server, name);
			File target = new File(work, name);
			byte[] sourceBytes = read(source);
			byte[] targetBytes = read(target);
			String[] row = new String[11];
			System.arraycopy(describe(source, sourceBytes), 0, row, 0, 4);
			System.arraycopy(describe(target, targetBytes), 0, row, 4, 4);
			row[8] = sourceBytes == null || targetBytes == null ? "1" : Arrays.equals(sourceBytes, targetBytes) ? "0" : "2";
			row[9] = server.getName();
			if (row[8].equals("2"))
			{
				row[10] = row[3].equals("1") ? unifiedDiff(name, sourceBytes, targetBytes)
					: String.valueOf(Arrays.mismatch(sourceBytes, targetBytes));
			}
			rows.add(row);
		}
		return rows.toArray(new String[0][]);
	}

	private static String unifiedDiff(String name, byte[] source, byte[] target)
	{
		List<String> sourceLines = new String(source, StandardCharsets.UTF_8).lines().toList();
		List<String> targetLines = new String(target, StandardCharsets.UTF_8).lines().toList();
		return String.join("\n", UnifiedDiffUtils.generateUnifiedDiff(name, name, sourceLines,
			DiffUtils.diff(sourceLines, targetLines), 3));
	}
}
