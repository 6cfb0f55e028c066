/*
 * Runs CCNOpt.main end to end. One run takes explicit arguments and checks the output path and the
 * IOException on an unwritable path. The other takes no arguments on the twitter sample, capturing
 * stdout to parse the printed model.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCNOptTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Given arguments are used, and a final model that can't be written fails the run.
	 */
	@Test
	public void writesToTheGivenOutputAndFailsWhenItCantBeWritten() throws Exception {
		String output = folder.getRoot() + "/model";
		CCNOpt.main(new String[] { "twitter/conf.inf", "twitter/links.txt", "twitter/actions.txt", "2", "1", "0", output });
		assertTrue(new File(output).isFile());

		// The missing subfolder is never created, so opening the output file fails.
		String missing = folder.getRoot() + "/missing/model";
		assertThrows(IOException.class, () -> CCNOpt.main(new String[] { "twitter/conf.inf", "twitter/links.txt",
				"twitter/actions.txt", "2", "1", "0", missing }));
	}

	/**
	 * Trains on the shipped twitter/ sample, whose users 101..106 and 201..206 form two groups.
	 */
	@Test
	public void trainsOnTheSampleAndTellsItsGroupsApart() throws Exception {
		// With any earlier model removed, the read below passes only if this run wrote the file.
		new File("twitter/model").delete();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CCNOpt.main(new String[0]);
		}
		finally {
			// Restoring in finally keeps a failing run from leaving System.out redirected.
			System.setOut(stdout);
		}

		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("twitter/model"))) {
			assertTrue(in.readObject() instanceof CCNModel);
		}

		String out = printed.toString();
		// lines[0] is the rest of the marker line, lines[1] the topic count, lines[2] the pi
		// header, lines[3..5] the pi values, lines[6] the user header.
		String[] lines = out.substring(out.indexOf("Writing the model")).split("\n");
		assertEquals("N topics:\t3", lines[1]);
		double piSum = 0.;
		for (int k = 0; k < 3; k++) {
			piSum += Double.parseDouble(lines[3 + k].split("\t")[1]);
		}
		// The three pi values must form a distribution.
		assertEquals(1., piSum, 1e-9);

		Set<Integer> topicsOfGroup1 = new HashSet<>(), topicsOfGroup2 = new HashSet<>();
		// after the pi lines and the header, one row a user: id, varTheta[0..2], varPhi[0..2]
		int i = 7;
		for (; !lines[i].startsWith("DONE"); i++) {
			String[] row = lines[i].split("\t");
			int strongest = 0;
			for (int k = 1; k < 3; k++) {
				// row[1 + k] is varTheta[k]; on ties the lower topic is kept.
				if (Double.parseDouble(row[1 + k]) > Double.parseDouble(row[1 + strongest]))
					strongest = k;
			}
			(Integer.parseInt(row[0]) / 100 == 1 ? topicsOfGroup1 : topicsOfGroup2).add(strongest);
		}
		// The DONE line comes right after 12 user rows, at index 7 + 12 = 19.
		assertEquals(19, i);
		topicsOfGroup1.retainAll(topicsOfGroup2);
		// No topic may be strongest for users of both groups.
		assertTrue(topicsOfGroup1.isEmpty());
	}
}
