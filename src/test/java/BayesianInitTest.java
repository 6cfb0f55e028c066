/*
 * Builds two disjoint groups of four users, each linking to every other member of its own group,
 * and runs the sampler with two topics and alpha 0.1. It then checks that each user's averaged
 * counts sum to its degree and that the groups' dominant source topics differ.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import handlers.LinksHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BayesianInitTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void samplesOneTopicForEachGroup() throws Exception {
		// users 0..3 and 4..7 link to every other user of their own group only
		StringBuilder text = new StringBuilder();
		for (int u = 0; u < 8; u++) {
			for (int v = 0; v < 8; v++) {
				// Each user gets 3 out-links and 3 in-links, 24 edges in all.
				if (u != v && u / 4 == v / 4)
					text.append(u).append(' ').append(v).append('\n');
			}
		}
		File file = folder.newFile("links.txt");
		Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
		LinksHandler links = new LinksHandler();
		links.read(file.getPath());

		BayesianInit b = new BayesianInit(folder.getRoot() + "/modelBNN", false);
		b.build(links, 2, .1);

		assertEquals(.1, b.alpha[0], 0.);
		assertEquals(.1, b.alpha[1], 0.);
		int[] strongest = new int[8];
		for (int u = 0; u < 8; u++) {
			int index = links.getVertexId2Index().get(u);
			// Every sweep's source counts for a user sum to its out-degree 3, so their average
			// does too.
			assertEquals(3., b.n_u_k_s[index][0] + b.n_u_k_s[index][1], 1e-9);
			assertEquals(3., b.n_u_k_d[index][0] + b.n_u_k_d[index][1], 1e-9);
			// A tie goes to topic 1.
			strongest[u] = b.n_u_k_s[index][0] > b.n_u_k_s[index][1] ? 0 : 1;
		}
		for (int u = 1; u < 8; u++) {
			if (u / 4 == 0)
				assertEquals(strongest[0], strongest[u]);
			else
				assertNotEquals(strongest[0], strongest[u]);
		}
	}
}
