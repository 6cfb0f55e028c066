/*
 * Writes small input files into a temporary folder and reads them with ActivationsHandler and
 * LinksHandler. The tests check column mapping from the conf file, skipping of blank lines,
 * grouping by item, dropping of duplicate links and the vertex index order.
 */
package handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HandlersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates the named file in the temporary folder, writes the text as UTF-8 and returns its
	 * path.
	 */
	private String write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void readsActionsInTheConfColumnsGroupedByItem() throws Exception {
		ActivationsHandler activations = new ActivationsHandler();
		// The conf puts timestamp in column 0, item in 1 and user in 2, so "500,7,13" is user 13
		// adopting item 7 at 500; the blank line is skipped.
		activations.read(write("actions.csv", "1000,7,11\n2000,8,12\n\n500,7,13\n"),
				write("conf.inf", "timestamp=0\nitem=1\nuser=2\nseparator=,\n"));

		assertEquals(2, activations.getNItems());
		// Items come back in order of first appearance.
		assertArrayEquals(new int[]{7, 8}, activations.getItemArray());
		assertEquals(2, activations.getActionsForItem(7).size());
		assertEquals(13, activations.getActionsForItem(7).get(1).userId);
		assertEquals(7, activations.getActionsForItem(7).get(1).itemId);
		// The later line stays second although its time stamp is earlier, since read does no
		// sorting.
		assertEquals(500L, activations.getActionsForItem(7).get(1).timeStamp);
	}

	@Test
	public void readsDirectedLinksOnceEach() throws Exception {
		LinksHandler links = new LinksHandler();
		// The repeated "11 12" is dropped and the tab splits like a space, leaving three edges.
		links.read(write("links.txt", "11 12\n12 13\n\n11 12\n13\t14\n"));

		assertEquals(3, links.getEdges().size());
		assertTrue(links.existsEdge(11, 12));
		assertFalse(links.existsEdge(12, 11));
		assertArrayEquals(new int[]{12}, links.getOutLinksForVertex(11).toIntArray());
		assertTrue(links.getOutLinksForVertex(14).isEmpty());

		int[] vertices = links.getVertexArray();
		// Vertices are indexed in order of first appearance, source before destination.
		assertArrayEquals(new int[]{11, 12, 13, 14}, vertices);
		assertEquals(vertices.length, links.getVertexId2Index().size());
		for (int i = 0; i < vertices.length; i++) {
			assertEquals(i, links.getVertexId2Index().get(vertices[i]));
		}
	}
}
