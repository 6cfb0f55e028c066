import beans.Edge;

import handlers.LinksHandler;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.io.Serializable;
import java.util.Random;

import utils.IOManager;

/**
 * Collapsed Gibbs sampler for the Bayesian form of the network part of the CCN model: every edge
 * u -> v carries one topic k, drawn with weight pi[k] * varTheta[u][k] * varPhi[v][k], where each
 * topic's varTheta and varPhi columns are distributions over users.
 */
public class BayesianInit implements Serializable {
	public int BURN_IN = 1000;
	public int n_max_iterations = 2000;

	public double[] alpha;
	public double[][] n_u_k_s; // average number of edges leaving u with topic k
	public double[][] n_u_k_d; // average number of edges entering v with topic k

	private String outputFile;
	private boolean verbose;
	private Random random = new Random(983);

	/**
	 * @param outputFile
	 *            the file the sampler is written to at the end of build()
	 * @param verbose
	 *            if true prints the sweep number
	 */
	public BayesianInit(String outputFile, boolean verbose) {
		this.outputFile = outputFile;
		this.verbose = verbose;
	}

	/**
	 * @param links
	 *            the initialized LinkHandler
	 * @param nTopics
	 *            number of latent topics
	 * @param alpha
	 *            the symmetric Dirichlet prior of every topic
	 */
	public void build(LinksHandler links, int nTopics, double alpha) {
		int nUsers = links.getNVertices();
		Int2IntOpenHashMap userId2Index = links.getVertexId2Index();

		this.alpha = new double[nTopics];
		for (int k = 0; k < nTopics; k++) {
			this.alpha[k] = alpha;
		}

		int nEdges = links.getEdges().size();
		int[] source = new int[nEdges];
		int[] destination = new int[nEdges];
		int[] z = new int[nEdges];
		int[] n_k = new int[nTopics];
		int[][] count_s = new int[nUsers][nTopics];
		int[][] count_d = new int[nUsers][nTopics];

		int e = 0;
		for (Edge edge : links.getEdges()) {
			source[e] = userId2Index.get(edge.source);
			destination[e] = userId2Index.get(edge.destination);
			z[e] = random.nextInt(nTopics);
			n_k[z[e]]++;
			count_s[source[e]][z[e]]++;
			count_d[destination[e]][z[e]]++;
			e++;
		}

		n_u_k_s = new double[nUsers][nTopics];
		n_u_k_d = new double[nUsers][nTopics];
		double[] p = new double[nTopics];

		for (int it = 0; it < n_max_iterations; it++) {
			if (verbose)
				System.out.println("Sweep\t" + it);

			for (e = 0; e < nEdges; e++) {
				int u = source[e], v = destination[e];
				n_k[z[e]]--;
				count_s[u][z[e]]--;
				count_d[v][z[e]]--;

				double sum = 0.;
				for (int k = 0; k < nTopics; k++) {
					double den = n_k[k] + nUsers * this.alpha[k];
					p[k] = (n_k[k] + this.alpha[k]) * (count_s[u][k] + this.alpha[k]) / den
							* (count_d[v][k] + this.alpha[k]) / den;
					sum += p[k];
				}
				double r = random.nextDouble() * sum;
				int k = 0;
				// the last topic takes whatever rounding leaves of r
				while (k < nTopics - 1 && (r -= p[k]) > 0)
					k++;

				z[e] = k;
				n_k[k]++;
				count_s[u][k]++;
				count_d[v][k]++;
			}

			if (it >= BURN_IN) {
				for (int u = 0; u < nUsers; u++) {
					for (int k = 0; k < nTopics; k++) {
						n_u_k_s[u][k] += count_s[u][k];
						n_u_k_d[u][k] += count_d[u][k];
					}
				}
			}
		}

		int nSamples = n_max_iterations - BURN_IN;
		for (int u = 0; u < nUsers; u++) {
			for (int k = 0; k < nTopics; k++) {
				n_u_k_s[u][k] /= nSamples;
				n_u_k_d[u][k] /= nSamples;
			}
		}

		try {
			IOManager.writeObjectOnFile(this, outputFile);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
