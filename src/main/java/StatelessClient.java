import com.starteam.CommandProcessor;
import com.starteam.exceptions.SDKRuntimeException;
import com.starteam.exceptions.ServerException;
import com.starteam.util.DateTime;
import com.starteam.util.ISO8601;

import java.text.DateFormat;
import java.util.Date;

/**
 * Runs a StarTeam command line command through the CommandProcessor and prints the results.
 *
 * Usage: StatelessClient [command] [arguments]
 *
 * The results of the 'diff' command are printed as a report of the compared files;
 * the results of any other command are printed as comma-separated rows.
 */
public class StatelessClient {
	/**
	 * The main method.
	 */
	public static void main(String[] args) throws Exception
	{
		Date dStart = new Date();
	
		// The arguments are joined into one command string so CommandProcessor can parse it.
		// Values are quoted by join so that their spaces survive re-tokenizing.
		String command = join(args, " ");

		CommandProcessor cp = new CommandProcessor();

		// rows stays null only when execute throws, and every catch block exits. After the try
		// block, rows is therefore always set.
		String rows[][] = null;

		try
		{
			rows = cp.execute(command);
		}
		catch (SDKRuntimeException ex)
		{
			System.out.println(ex.toString());
			// A nonzero exit status marks the failure for calling scripts. Each catch prints a
			// different part of its exception.
			System.exit(1);
		}
		catch (ServerException ex)
		{
			System.out.println(ex.getErrorMessage());
			System.exit(1);
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
			System.exit(1);
		}
		
		//If this is the 'diff' command, display differences found.
		if (args[0].equalsIgnoreCase("diff"))
		{
			int numRows = rows.length;

			//These conditions are returned by the diff command.
			boolean allFilesEquivalent = true;
			boolean errorOccurred = false;
			boolean oneFileDifferent = false;

			for (int row = 0; row < numRows; row++)
			{
				String[] cols = rows[row];

                String sourceModifiedTime = "";
                String targetModifiedTime = "";

				// An empty or null time leaves the date blank. A non-empty value is parsed as ISO
				// 8601 and shown in local time.
				if (cols[2] != null && cols[2].length() > 0) //column 2 is source modified time
				{
					long  l = ISO8601.parse(cols[2]);
					DateTime dt = DateTime.fromJavaMsec(l);
					sourceModifiedTime = dt.toLocalString(DateFormat.SHORT, DateFormat.SHORT);
				}

				if (cols[6] != null && cols[6].length() > 0) //column 6 is target modified time
				{
					long  l = ISO8601.parse(cols[6]);
					DateTime dt = DateTime.fromJavaMsec(l);
					targetModifiedTime = dt.toLocalString(DateFormat.SHORT, DateFormat.SHORT);
				}

				//column 8 is the status: 0 = identical, 1 = error, 2 = different
				allFilesEquivalent = allFilesEquivalent && cols[8].equalsIgnoreCase("0");
				errorOccurred = errorOccurred || cols[8].equalsIgnoreCase("1");
				oneFileDifferent = oneFileDifferent || cols[8].equalsIgnoreCase("2");

				if (cols[8].equalsIgnoreCase("0"))
				{
					//No differences found so display identical files. The primary folder name is column 9.
					System.out.println ("Folder: " + cols[9]);
                    System.out.println(cols[0] + " Revision: " + cols[1] + " Date: " +  sourceModifiedTime);
                    System.out.println (cols[4] + " Revision: " + cols[5] + " Date: " +  targetModifiedTime);
					System.out.println ("The revisions are identical.");
				}
				else if (cols[8].equalsIgnoreCase("1"))
				{
					//Error occurred.							
					System.out.println ("Error occurred:");
					// The file name comes from the source column, or from the target column when
					// the source name is null. If both are null, the message prints "null".
					String fileName = cols[0] != null ? cols[0] : cols[4];

					if (cols[1] == null && cols[5] == null)
					{
						//Displays case where no source and target revision exist.
						System.out.println("No revision of file: " + fileName +
							" exists on both source and target.");
					}
					else
					{
						if (cols[1] == null)
						{
							//revision doesn't exist on source.
							System.out.println("No revision of file: " + fileName + " exists on source.");
						}
						else
						{
							if (cols[5] == null)
							{
								//revision doesn't exist on target.
								System.out.println("No revision of file: " + fileName + " exists on target.");
							}
							else
							{
								System.out.println("No revision of file: " + fileName + " exists.");
							}
						}
					}
				}
				//2 = 'Files are different.'. Display differences.
				else if (cols[8].equalsIgnoreCase("2"))
				{								
					//Files differ. The primary folder name is column 9.
					System.out.println("Folder: " + cols[9]);                                           
					System.out.println(cols[0] + " Revision: " + cols[1] + " Date: " +  sourceModifiedTime);
					System.out.println(cols[4] + " Revision: " + cols[5] + " Date: " +  targetModifiedTime);
					//Displays files and differences found.
					if (cols[3].equalsIgnoreCase("0")) //text flag
					{
						//binary file
						System.out.println("Binary files differ: char " + cols[10]);
					}
					else
					{
						 //text file
						System.out.println(cols[10]);
					}
				}
					
			} //end of for loop for diff.

			// The count is printed only when the processor reports that it returns results. Diff
			// rows are counted without subtracting a header row.
			if (cp.canReturnResults())
			{			
				if (numRows == 1 )
				{
					System.out.println("1 row returned.");
				}
				else
				{
					System.out.println(numRows + " rows returned.");
				}
			}

			if (allFilesEquivalent)
			{
				System.out.println("All compared files are equivalent.");
			}

			if (errorOccurred)
			{
				System.out.println("An error condition occurred.");
			}

			if (oneFileDifferent)
			{
				System.out.println ("At least one file is different.");
			}
		}
		//Otherwise print out the results.
		else
		{
			//Print out the rows to the console, columns separated by commas.
			for (int i = 0; i < rows.length; i++)
			{
				String[] columns = rows[i];
                
				for (int j = 0; j < columns.length; j++)
				{
					System.out.print(columns[j]);
					// No comma follows the last column. A null column prints as "null".
					if (j != columns.length - 1)
					{
						System.out.print(",");
					}
				}

                System.out.println();
			}

			if (cp.canReturnResults())
			{
				int rowCount = rows.length;

				// The header row is subtracted only when there is at least one row, so the count
				// never goes below zero. For example, 5 rows that include a header are reported as
				// 4.
				if (rowCount > 0)
				{					
					//if the header was returned, don't include it in the count.
					if (cp.canReturnHeader())
					{
						rowCount--;
					}
				}

				System.out.println(rowCount + " rows returned");
			}
		}

		Date dEnd = new Date();
		// The elapsed time includes execution, formatting and printing. For example, a start at
		// 1000 ms and an end at 1250 ms prints 250 ms.
		long time = dEnd.getTime() - dStart.getTime();

		System.out.println("Command completed successfully in " + time + " ms");

		// The program exits explicitly with status 0 after a successful run.
		System.exit(0);
	}    

	/**
	 * Utility function that joins an array of string arguments
	 * into a single string -- parameter values that contain
	 * spaces are quoted.
	 *
	 * @param	args	The command line arguments.
	 * @param	delimiter	A blank or other separator between tokens.
	 * @return A single string of all arguments.
	 */
	private static String join(String[] args, String delimiter)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < args.length; i++)
		{
			// Each argument is trimmed, so the surrounding spaces in a quoted argument are dropped
			// before the space test below.
			String s = args[i].trim();

			if (i > 0)
			{
				// An argument that is already wrapped in quotes is passed through unchanged, which
				// keeps it from being quoted twice.
				if (!(s.startsWith("\"") && s.endsWith("\"")))
				{
					if (s.indexOf(" ") != -1) //look for spaces in string parameters
					{
						//handle values containing a space
						s = "\"" + s + "\"";
					}
					else
					{
						//handle cases where a string parameter does not contain a space
						if ("=".equals(args[i-1])) //handles cases where a parameter value follows the equal sign separator
						{
							s = "\"" + s + "\"";
						}
						else if (!s.startsWith("/") && !s.startsWith("-") && //this is a value
							(args[i-1].startsWith("/") || args[i-1].startsWith("-")) && //and previous parm is a name
							!args[i-1].equals("-2") && //a value following -2 is not quoted
							!args[i].startsWith("#\"")) //a value starting with hash quote is not quoted
						{
							//handle case where a parameter value is not space delimited
							s = "\"" + s + "\"";
						}
					}
				}
			}

			sb.append(s);
			sb.append(delimiter);
		}
		return sb.toString().trim();
	}
}
