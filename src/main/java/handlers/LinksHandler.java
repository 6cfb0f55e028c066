package handlers;

import beans.Edge;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the links file: one directed link "u v" a line, white space separated, meaning u -> v
 * (v follows u, so u's adoptions can reach v).
 */
public class LinksHandler {
	private IntArrayList vertices = new IntArrayList(); // index to userId
	private Int2IntOpenHashMap vertexId2Index = new Int2IntOpenHashMap();
	private Set<Edge> edges = new HashSet<>();
	private Int2ObjectOpenHashMap<IntArrayList> outLinks = new Int2ObjectOpenHashMap<>();

	/**
	 * @param linksFile
	 *            the path to the links file
	 */
	public void read(String linksFile) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(linksFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				String[] tokens = line.split("\\s+");
				int source = Integer.parseInt(tokens[0]);
				int destination = Integer.parseInt(tokens[1]);
				addVertex(source);
				addVertex(destination);
				if (edges.add(new Edge(source, destination))) {
					if (!outLinks.containsKey(source))
						outLinks.put(source, new IntArrayList());
					outLinks.get(source).add(destination);
				}
			}
		}
	}

	private void addVertex(int userId) {
		if (!vertexId2Index.containsKey(userId)) {
			vertexId2Index.put(userId, vertices.size());
			vertices.add(userId);
		}
	}

	public void printInfo() {
		System.out.println("Vertices:\t" + vertices.size());
		System.out.println("Edges:\t" + edges.size());
	}

	public int getNVertices() {
		return vertices.size();
	}

	public int[] getVertexArray() {
		return vertices.toIntArray();
	}

	public Int2IntOpenHashMap getVertexId2Index() {
		return vertexId2Index;
	}

	public Set<Edge> getEdges() {
		return edges;
	}

	/**
	 * @param userId
	 *            user id
	 * @return the ids that userId links to, an empty list if none
	 */
	public IntArrayList getOutLinksForVertex(int userId) {
		IntArrayList out = outLinks.get(userId);
		return out != null ? out : new IntArrayList();
	}

	public boolean existsEdge(int source, int destination) {
		return edges.contains(new Edge(source, destination));
	}
}
