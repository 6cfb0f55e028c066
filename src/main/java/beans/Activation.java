package beans;

import java.io.Serializable;

/**
 * One adoption of an item by a user. Ordered by time stamp; equality is identity, so two
 * identical lines of input stay two activations.
 */
public class Activation implements Comparable<Activation>, Serializable {
	public int userId;
	public int itemId;
	public long timeStamp; // milliseconds

	public Activation(int userId, int itemId, long timeStamp) {
		this.userId = userId;
		this.itemId = itemId;
		this.timeStamp = timeStamp;
	}

	@Override
	public int compareTo(Activation other) {
		return Long.compare(timeStamp, other.timeStamp);
	}
}
