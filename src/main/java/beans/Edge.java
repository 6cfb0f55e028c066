/*
 * Value type for a directed link; equality and hash use both endpoints in order, so a HashSet
 * keeps one copy of each pair.
 */
package beans;

import java.io.Serializable;

/**
 * A directed link: source's adoptions can reach destination.
 */
public class Edge implements Serializable {
	public int source;
	public int destination;

	public Edge(int source, int destination) {
		this.source = source;
		this.destination = destination;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Edge))
			return false;
		Edge e = (Edge) o;
		return source == e.source && destination == e.destination;
	}

	@Override
	public int hashCode() {
		// Edge(1, 2) hashes to 33.
		return 31 * source + destination;
	}
}
