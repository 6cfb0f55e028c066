package beans;

import java.io.Serializable;

/**
 * The most likely influencer of one activation, with its community and its normalised eta.
 */
public class PropagationInfo implements Serializable {
	public int influencerId;
	public int communityInfluence;
	public double maxEta;

	public PropagationInfo(int influencerId, int communityInfluence, double maxEta) {
		this.influencerId = influencerId;
		this.communityInfluence = communityInfluence;
		this.maxEta = maxEta;
	}
}
