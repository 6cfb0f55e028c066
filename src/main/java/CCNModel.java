import beans.Activation;
import beans.Edge;
import beans.PropagationInfo;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The model learned by CCNOpt, written to file with Java serialization.
 */
public class CCNModel implements Serializable {
	private HashMap<Edge, Double[]> gamma;
	private int nTopics;
	private int[] users; // index to userId
	private Int2IntOpenHashMap userIdToIndex;
	private double pi_s[][];
	private double pi_d[][];
	private double varTheta[][];
	private double varPhi[][];
	private double pi[];
	private HashMap<Activation, PropagationInfo> propagationInfo;

	public void setGamma(HashMap<Edge, Double[]> gamma) {
		this.gamma = gamma;
	}

	public void setNTopics(int nTopics) {
		this.nTopics = nTopics;
	}

	public void setUsers(int[] users) {
		this.users = users;
	}

	public void setUserIdToIndex(Int2IntOpenHashMap userIdToIndex) {
		this.userIdToIndex = userIdToIndex;
	}

	public void setPi_s(double[][] pi_s) {
		this.pi_s = pi_s;
	}

	public void setPi_d(double[][] pi_d) {
		this.pi_d = pi_d;
	}

	public void setVarTheta(double[][] varTheta) {
		this.varTheta = varTheta;
	}

	public void setVarPhi(double[][] varPhi) {
		this.varPhi = varPhi;
	}

	public void setPi(double[] pi) {
		this.pi = pi;
	}

	public void setPropagationInfo(HashMap<Activation, PropagationInfo> propagationInfo) {
		this.propagationInfo = propagationInfo;
	}

	/**
	 * Prints the number of topics, pi for each topic, then one line for each user: its id, its
	 * varTheta row and its varPhi row, tab separated.
	 */
	public void print() {
		System.out.println("N topics:\t" + nTopics);
		System.out.println("Topic\tPi");
		for (int k = 0; k < nTopics; k++) {
			System.out.println(k + "\t" + pi[k]);
		}
		System.out.println("User\tVarTheta[0.." + (nTopics - 1) + "]\tVarPhi[0.." + (nTopics - 1) + "]");
		for (int u = 0; u < users.length; u++) {
			StringBuilder line = new StringBuilder().append(users[u]);
			for (int k = 0; k < nTopics; k++) {
				line.append('\t').append(varTheta[u][k]);
			}
			for (int k = 0; k < nTopics; k++) {
				line.append('\t').append(varPhi[u][k]);
			}
			System.out.println(line);
		}
	}
}
