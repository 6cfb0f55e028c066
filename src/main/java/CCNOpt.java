/*
 * Fits a topic-based cascade model over a directed user graph and per-item activation sequences.
 * build takes users, edges and time-sorted activations from the handlers, then init seeds the
 * per-user log-weights pi_s and pi_d (randomly or from a BayesianInit run) and the topic prior pi.
 * Each iteration runs computeLogLikelihood, which recomputes edge responsibilities gamma,
 * per-activation theta/phi and pi, and fills the delta/lambda "1" accumulators. updatePi_sPi_d
 * then reads those accumulators and the theta/phi maps to rescale pi_s and pi_d, and
 * computeVarThetaVarPhi renormalizes them for the next pass, so that call order must be kept.
 * Partial models are saved every save_step iterations, and the final model is written to
 * outputFile.
 */
import beans.Activation;
import beans.Edge;
import beans.PropagationInfo;

import gnu.trove.set.hash.TIntHashSet;

import handlers.ActivationsHandler;
import handlers.LinksHandler;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import utils.IOManager;
import utils.Weka_Utils;

/**
 * The settings (nTopics, nMaxIterations, deltaT, min_value, outputFile, debug, bayesianInit,
 * save_step) have no setters here and are assigned directly by main. They must be set before
 * build, because init sizes every per-topic array by nTopics.
 */
public class CCNOpt {
	private LinksHandler linksHandler;
	/**
	 * Parallel to itemArray, and each list is sorted in build. The backward scans in computeF_i
	 * and computeF_iu rely on that ascending order to stop early.
	 */
	private ArrayList<Activation>[] actionsForItems;

	private int[] userArray; // "column" to userId
	private int[] itemArray;

	private Set<Edge> edges;



	private int nUsers;
	private int nItems;

	/**
	 * Maps a user id to the row used by every [nUsers][nTopics] array; userArray gives the reverse
	 * mapping.
	 */
	private Int2IntOpenHashMap userId2Index;

	/**
	 * Unnormalized log-weights per user and topic: pi_s for a user as a source of influence, pi_d
	 * as a destination. Exponentiated, they feed theta/phi and varTheta/varPhi.
	 */
	private double pi_s[][];
	private double pi_d[][];
	private double varTheta[][];
	private double varPhi[][];
	/**
	 * Link-side sufficient statistics. They are rebuilt on each computeLogLikelihood call and read
	 * by updatePi_sPi_d in the same iteration, which adds its activation-side "2" counterparts.
	 */
	private double delta_num1[][];
	private double lambda_num1[][];
	private double delta_den1[][];
	private double lambda_den1[][];


	private double pi[]; // one value for each topic
	private double logPi[];
	private double gamma_sum[];

	/**
	 * Keyed by activation, with one row per entry of that activation's F_iu list in scan order.
	 * updatePi_sPi_d indexes these rows assuming the same order.
	 */
	private Map<Activation, double[][]> theta;
	private Map<Activation, double[][]> phi;

	/**
	 * Per-edge responsibilities over topics; after each likelihood pass every array sums to 1.
	 */
	private HashMap<Edge, Double[]> gamma;
	/**
	 * For each activation with at least one earlier in-neighbour in the window, holds the friend
	 * and topic with the highest normalized eta.
	 */
	private HashMap<Activation, PropagationInfo> propagationInfo;

	/**
	 * A fixed seed makes the random initialisation and the initial pi reproducible between runs.
	 */
	private Random random = new Random(983);

	private boolean debug;
	private boolean bayesianInit; // either "bayesian" mode or "random" mode

	private int save_step;

	private int nTopics; // number of latent topics
	private int nMaxIterations;
	private double min_value;

	private long deltaT;
	private String outputFile;

	private CCNModel temp;

	/**
	 *
	 * @param activations
	 *            the initialized ActivationHandler
	 * @param links
	 *            the initialized LinkHandler
	 */
	public void build(ActivationsHandler activations, LinksHandler links)
			throws Exception {

		System.out.println("------------------------------------------------");
		System.out.println("Init mode:\t" + (bayesianInit ? "bayesian" : "random"));
		System.out.println("Max iterations\t" + nMaxIterations);
		System.out.println("Delta T:\t" + deltaT);
		System.out.println("Save step:\t" + save_step);
		System.out.println("Output file:\t" + outputFile);
		System.out.println("N topics:  \t" + nTopics);
		System.out.println("Debug mode:\t" + debug);
		System.out.println("-------------------------------------------------");

		this.linksHandler = links;
		this.nUsers = links.getNVertices();
		userArray = links.getVertexArray();
		userId2Index = links.getVertexId2Index();

		this.nItems = activations.getNItems();
		this.itemArray = activations.getItemArray();

		// for each item, we have array list of actions sorted by timestamp
		actionsForItems = new ArrayList[nItems];
		// Sorting lets each later pass treat the list as time order, so every activation only
		// looks back at earlier ones.
		for (int i = 0; i < nItems; i++) {
			actionsForItems[i] = activations.getActionsForItem(itemArray[i]);
			Collections.sort(actionsForItems[i]);
		}

		edges = links.getEdges();

		// init must come first, because iterate immediately reads varTheta, varPhi, pi and logPi.
		init();
		iterate();
	}

	private void init() {

		System.out.println("------------------------------------------------");
		System.out.print("Init model...");

		pi_s = new double[nUsers][nTopics];
		pi_d = new double[nUsers][nTopics];

		// In bayesian mode each weight is log(count + alpha) from the sampler's source and
		// destination counts, so users with more sampled assignments start higher.
		if (bayesianInit) {
			BayesianInit b = new BayesianInit(outputFile + "BNN", false);
			if (debug) {
				b.BURN_IN = 500;
				b.n_max_iterations = 1000;
			}
			b.build(linksHandler, nTopics, 2.);

			for (int u = 0; u < nUsers; u++) {
				for (int k = 0; k < nTopics; k++) {
					pi_s[u][k] = Math.log(b.n_u_k_s[u][k] + b.alpha[k]);
					pi_d[u][k] = Math.log(b.n_u_k_d[u][k] + b.alpha[k]);
				}
			}
		}
		else {// initialize pi_s and pi_d with random values from [-1; 1]
			for (int u = 0; u < nUsers; u++) {
				for (int k = 0; k < nTopics; k++) {
					// Uniform in [-1, 1), which makes exp(pi_s) range roughly from 0.37 to 2.72.
					pi_s[u][k] = -1 + random.nextDouble() * 2;
					pi_d[u][k] = -1 + random.nextDouble() * 2;
				}
			}
		}

		this.pi = new double[nTopics];
		for (int i = 0; i < nTopics; i++) {
			pi[i] = random.nextDouble();
		}
		// logPi is derived from the normalized pi. A zero entry would give -infinity and abort
		// here, before any likelihood is computed.
		Weka_Utils.normalize(pi);

		logPi = new double[nTopics];
		for (int k = 0; k < nTopics; k++) {
			logPi[k] = Math.log(pi[k]);
			if (Double.isInfinite(logPi[k]) || Double.isNaN(logPi[k]))
				throw new RuntimeException();
		}

		gamma_sum = new double[nTopics];
		gamma = new HashMap<>(edges.size());
		for (Edge e : edges) {
			Double[] gamma_e = new Double[nTopics];
			randomAssignmentArray(gamma_e);
			gamma.put(e, gamma_e);
			for (int k = 0; k < nTopics; k++) {
				gamma_sum[k] += gamma_e[k];
			}
		}

		theta = new HashMap<>(); // filled in computeLogLikelihood()
		phi = new HashMap<>(); // filled in computeLogLikelihood()

		varTheta = new double[nUsers][nTopics];
		varPhi = new double[nUsers][nTopics];

		propagationInfo = new HashMap<>();

		// Must run before the first computeLogLikelihood, which reads varTheta and varPhi for
		// every edge.
		computeVarThetaVarPhi();

		System.out.println("done!");
		System.out.println("------------------------------------------------");
	}

	/**
	 * create an array of size values.length with 0 for all component except for
	 * one component that is randomly initialized to 1.
	 *
	 * @param values
	 *            the array to create
	 */
	private void randomAssignmentArray(Double[] values) {
		// The index falls in [0, length): for length 3 and nextDouble 0.7, 0.7*3 = 2.1 truncates
		// to 2.
		int index = (int) (random.nextDouble() * values.length);
		for (int i = 0; i < values.length; i++) {
			values[i] = i == index ? 1. : 0.;
		}
	}

	private void iterate() throws Exception {

		System.out.println("Learning phase:\tstarting");
		System.out.println("#Iteration\tLogLikelihood\tTime");

		double logLikelihood = 0.;
		int saveIteration = 0;

		long initTime = System.currentTimeMillis();

		int iterationsDone = 0;
		while (iterationsDone < nMaxIterations) {
			// Keeps the previous value. On the first pass it is 0, but both checks below are
			// guarded by iterationsDone > 0.
			double llkold = logLikelihood;

			// computeLogLikelihood also replaces pi and fills theta, phi and the "1" accumulators
			// that updatePi_sPi_d consumes next, so these three calls must stay in this order.
			logLikelihood = computeLogLikelihood();

			System.out.println(iterationsDone + "\t" + logLikelihood + "\t" + (System.currentTimeMillis() - initTime));

			updatePi_sPi_d();

			computeVarThetaVarPhi();

			// A drop is only reported; the loop goes on.
			if (iterationsDone > 0 && logLikelihood < llkold) {
				System.out.println("LogLikelihood decreases!!!!");
			}
			else if (iterationsDone > 0 && logLikelihood - llkold < 0.0001) {
				System.out.println("Stop: Convergence");
				break;
			}

			saveIteration++;
			// With save_step 10 a snapshot is written after every tenth iteration. A write failure
			// is printed and learning continues.
			if (saveIteration == save_step) {
				saveIteration = 0;
				temp = buildModel();
				try {
					IOManager.writeObjectOnFile(temp, outputFile + "TMP");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			iterationsDone++;
		}

		long learningTime = System.currentTimeMillis() - initTime;
		System.out.println("Learning Phase: DONE  (" + learningTime / 1000. + " secs)\nWriting the model");

		// Built whether the loop converged or ran out of iterations. Unlike the snapshots, a
		// failure to write here propagates out of build.
		temp = buildModel();
		temp.print();
		IOManager.writeObjectOnFile(temp, outputFile);

		System.out.print("DONE");
	}

	private double computeLogLikelihood() {
		debug("Computing Likelihood...");
		long start = System.currentTimeMillis();

		// Fresh arrays each call, because the accumulators must reflect only the current pi and
		// varTheta/varPhi.
		delta_num1 = new double[nUsers][nTopics];
		lambda_num1 = new double[nUsers][nTopics];
		delta_den1 = new double[nUsers][nTopics];
		lambda_den1 = new double[nUsers][nTopics];

		theta.clear();
		phi.clear();
		gamma.clear();
		gamma_sum = new double[nTopics];
		double[] pi_new = new double[nTopics];

		double likelihood_G = 0.,
				likelihood_A = 0.;

		// Link E-step: gamma_e[k] is proportional to varTheta[u][k]*varPhi[v][k]*pi[k]. With two
		// topics and products 0.02 and 0.06, the normalized values are 0.25 and 0.75.
		for (Edge e : edges) {
			Double[] gamma_e = new Double[nTopics];
			double sum = 0.;

			int u = userId2Index.get(e.source);
			int v = userId2Index.get(e.destination);

			for (int k = 0; k < nTopics; k++) {
				gamma_e[k] = (varTheta[u][k] * varPhi[v][k]) * (pi[k]);
				sum += gamma_e[k];
			}

			for (int k = 0; k < nTopics; k++) {
				gamma_e[k] /= sum;
				gamma_sum[k] += gamma_e[k];
				// Source responsibilities are credited to u's row and destination responsibilities
				// to v's row.
				delta_num1[u][k] += gamma_e[k];
				lambda_num1[v][k] += gamma_e[k];

				// A zero responsibility contributes nothing, so its log term is not evaluated.
				if (gamma_e[k] != 0.) {
					likelihood_G += gamma_e[k] * (logPi[k] + Math.log(varTheta[u][k]) + Math.log(varPhi[v][k]));

					if (Double.isNaN(likelihood_G) || Double.isInfinite(likelihood_G)) {
						System.out.println("Gamma\t" + gamma_e[k]);
						System.out.println("Vartheta\t" + varTheta[u][k]);
						System.out.println("Varphi\t" + varPhi[v][k]);
						System.out.println("Pi\t" + pi[k]);
						throw new RuntimeException("Exception in likelihood");
					}
				}
			}

			gamma.put(e, gamma_e);
		}

		// notC_i starts as every user and loses each user once they activate, so it holds users
		// not yet active on item i when an activation is processed.
		IntArrayList allUsersId = new IntArrayList(userArray);
		ArrayList<Activation> prev = new ArrayList<>();

		for (int i = 0; i < nItems; i++) {
			prev.clear();
			// userId's not activated yet for item i
			TIntHashSet notC_i = new TIntHashSet(allUsersId);
			for (Activation a : actionsForItems[i]) {
				int a_user_index = userId2Index.get(a.userId);
				// F_iu lists earlier activators within deltaT who have an edge to this user, most
				// recent first.
				IntArrayList F_iu = computeF_iu(a.userId, a.timeStamp, prev);

				// if there is at least one infected friends, that contribute to
				// the influence of a
				if (F_iu.size() > 0) {
					// F_i lists every earlier activator in the window regardless of edges. theta_a
					// is therefore a friend's share of topic k among all recent activators.
					IntArrayList F_i = computeF_i(a.timeStamp, prev);
					double[] theta_den = new double[nTopics];
					for (int u_primeId : F_i) {
						int u_prime_index = userId2Index.get(u_primeId);
						for (int k = 0; k < nTopics; k++) {
							theta_den[k] += Math.exp(pi_s[u_prime_index][k]) + min_value;
						}
					}

					double[][] theta_a = new double[F_iu.size()][nTopics];
					double[][] phi_a = new double[F_iu.size()][nTopics];
					double[][] eta_a = new double[F_iu.size()][nTopics];
					double eta_den = 0.;
					for (int u = 0; u < F_iu.size(); u++) {
						int u_primeId = F_iu.get(u);
						int u_prime = userId2Index.get(u_primeId);
						// compute theta_u
						for (int k = 0; k < nTopics; k++) {
							theta_a[u][k] = (Math.exp(pi_s[u_prime][k]) + min_value) / theta_den[k];
						}

						// compute phi_a
						double[] phi_den = new double[nTopics];
						// phi_den sums exp(pi_d) over the friend's out-neighbours still inactive
						// on this item. That includes the current user unless they activated
						// earlier, and phi_a is this user's share of it.
						IntArrayList friends_u = linksHandler.getOutLinksForVertex(u_primeId);

						for (int j = 0; j < friends_u.size(); j++) {
							int v_prime_id = friends_u.get(j);
							if (notC_i.contains(v_prime_id)) {
								int v_prime = userId2Index.get(v_prime_id);

								for (int k = 0; k < nTopics; k++) {
									phi_den[k] += Math.exp(pi_d[v_prime][k]);
								}
							}
						}

						for (int k = 0; k < nTopics; k++) {
							// When no out-neighbour is still inactive the denominator is zero, and
							// min_value is used instead of dividing.
							phi_a[u][k] = phi_den[k] != 0. ? (Math.exp(pi_d[a_user_index][k]) / phi_den[k]) : min_value;

							eta_a[u][k] = (phi_a[u][k] * theta_a[u][k]) * pi[k];
							eta_den += eta_a[u][k];
						}
					}

					theta.put(a, theta_a);
					phi.put(a, phi_a);

					int influencerId = -1;
					int communityInfluence = -1;
					// Double.MIN_VALUE is the smallest positive double, so a pair is chosen only
					// if its eta is positive. Otherwise influencerId and communityInfluence stay
					// -1.
					double maxEta = Double.MIN_VALUE;

					for (int u = 0; u < F_iu.size(); u++) {
						for (int k = 0; k < nTopics; k++) {

							// Normalizes over all friend-topic pairs. Two friends and one topic
							// with raw 0.3 and 0.1 become 0.75 and 0.25, so the first friend is
							// the influencer.
							eta_a[u][k] /= eta_den;
							if (eta_a[u][k] > maxEta) {
								maxEta = eta_a[u][k];
								communityInfluence = k;
								influencerId = F_iu.get(u);
							}

							// The activation-side contribution to the new pi. min_value is added
							// per pair before gamma_sum is added and the result normalized below.
							pi_new[k] += (eta_a[u][k] + min_value);

							// A zero theta or phi is rejected along with NaN and infinity, because
							// its log would make the contribution infinite.
							if (Double.isInfinite(logPi[k]) || Double.isNaN(logPi[k])
									|| Double.isInfinite(theta_a[u][k]) || Double.isNaN(theta_a[u][k]) || theta_a[u][k] == 0.
									|| Double.isInfinite(phi_a[u][k]) || Double.isNaN(phi_a[u][k]) || phi_a[u][k] == 0.
									|| Double.isInfinite(eta_a[u][k]) || Double.isNaN(eta_a[u][k])) {
								System.out.println("Errore");
								System.out.println("Log pi\t" + logPi[k]);
								System.out.println("Theta\t" + theta_a[u][k]);
								System.out.println("Phi\t" + phi_a[u][k]);
								System.out.println("eta_u\t" + eta_a[u][k]);
								throw new RuntimeException();
							}

							double contributeLogL = 0.;
							if (eta_a[u][k] != 0.) {
								contributeLogL = eta_a[u][k] * (logPi[k] + Math.log(theta_a[u][k]) + Math.log(phi_a[u][k]));
							}

							if (Double.isNaN(contributeLogL) || Double.isInfinite(contributeLogL)) {
								System.out.println("Eta\t" + eta_a[u][k]);
								System.out.println("Theta\t" + theta_a[u][k]);
								System.out.println("Phi\t" + phi_a[u][k]);
								throw new RuntimeException("Exception in Likelihood A");
							}
							likelihood_A += contributeLogL;
						}
					}

					PropagationInfo info = new PropagationInfo(influencerId, communityInfluence, maxEta);
					propagationInfo.put(a, info);

				}

				// Added only after processing, so an activation never counts itself as a
				// predecessor.
				prev.add(a);
				notC_i.remove(a.userId);
			}
		}

		if (Double.isNaN(likelihood_G) || Double.isNaN(likelihood_A)) {
			throw new RuntimeException("Likelihood NaN");
		}

		// The new pi mixes edge responsibilities (gamma_sum) and activation responsibilities
		// (pi_new) before normalization.
		for (int k = 0; k < nTopics; k++) {
			pi_new[k] += gamma_sum[k];
			for (int u = 0; u < nUsers; u++) {
				// The link-side denominators use the varTheta/varPhi that produced this pass's
				// gamma.
				delta_den1[u][k] = gamma_sum[k] * varTheta[u][k];
				lambda_den1[u][k] = gamma_sum[k] * varPhi[u][k];
			}
		}
		Weka_Utils.normalize(pi_new);
		// pi is replaced here, so updatePi_sPi_d in the same iteration uses the new pi while
		// theta/phi still come from the old pi_s/pi_d.
		pi = pi_new;
		logPi = new double[nTopics];
		for (int k = 0; k < nTopics; k++) {
			logPi[k] = Math.log(pi[k]);
		}

		debug("done!\t[" + (System.currentTimeMillis() - start) + "]\n");

		// Both sums were computed with the logPi in effect before this call's update of pi.
		return likelihood_G + likelihood_A;
	}

	private void updatePi_sPi_d() {
		debug("Update Pi_s and Pi_d...");
		long start = System.currentTimeMillis();

		// Activation-side counterparts of the link accumulators, combined with them in the final
		// loop.
		double[][] delta_num2 = new double[nUsers][nTopics];
		double[][] lambda_num2 = new double[nUsers][nTopics];
		double[][] delta_den2 = new double[nUsers][nTopics];
		double[][] lambda_den2 = new double[nUsers][nTopics];

		IntArrayList allUsers = new IntArrayList(userArray);
		ArrayList<Activation> prev = new ArrayList<>();
		for (int i = 0; i < nItems; i++) {
			prev.clear();
			// Rebuilt the same way as in computeLogLikelihood, so F_iu, F_i and the
			// inactive-neighbour sets match that pass exactly.
			TIntHashSet notC = new TIntHashSet(allUsers);
			for (Activation a : actionsForItems[i]) {
				int a_user_index = userId2Index.get(a.userId);
				IntArrayList F_iu = computeF_iu(a.userId, a.timeStamp, prev);
				if (F_iu.size() > 0) {
					IntArrayList F_i = computeF_i(a.timeStamp, prev);
					IntArrayList F_i_indices = new IntArrayList();
					for (int user : F_i) {
						F_i_indices.add(userId2Index.get(user));
					}
					double[] theta_den = new double[nTopics];
					for (int u_prime_index : F_i_indices) {
						for (int k = 0; k < nTopics; k++) {
							theta_den[k] += Math.exp(pi_s[u_prime_index][k]) + min_value;
						}
					}

					// Present for every activation reaching here, because computeLogLikelihood
					// stored them under the same F_iu > 0 condition with the same row order.
					double[][] theta_a = theta.get(a);
					double[][] phi_a = phi.get(a);

					double[][] eta_a = new double[F_iu.size()][nTopics];
					double eta_den_a = 0.;
					for (int u = 0; u < F_iu.size(); u++) {
						for (int k = 0; k < nTopics; k++) {
							// Recomputed with the updated pi, so these eta values can differ from
							// those used for the likelihood.
							eta_a[u][k] = (theta_a[u][k] * phi_a[u][k]) * pi[k];
							eta_den_a += eta_a[u][k];
						}
					}

					double[] sum_eta_a = new double[nTopics];
					for (int u = 0; u < F_iu.size(); u++) {
						int u_bar_id = F_iu.get(u);
						int u_bar = userId2Index.get(u_bar_id);

						for (int k = 0; k < nTopics; k++) {
							eta_a[u][k] /= eta_den_a;
							sum_eta_a[k] += eta_a[u][k];
							// Each friend's responsibility credits its own source weight for topic
							// k.
							delta_num2[u_bar][k] += eta_a[u][k];
						}

						IntArrayList friend_u = linksHandler.getOutLinksForVertex(u_bar_id);
						double[] phi_den_u = new double[nTopics];
						for (int jf = 0; jf < friend_u.size(); jf++) {
							int friendId = friend_u.get(jf);
							if (notC.contains(friendId)) {
								int friend_index = userId2Index.get(friendId);
								for (int k = 0; k < nTopics; k++) {
									phi_den_u[k] += Math.exp(pi_d[friend_index][k]);
								}
							}
						}

						// Every still-inactive out-neighbour of the friend gets eta scaled by its
						// share of that friend's phi denominator.
						for (int jf = 0; jf < friend_u.size(); jf++) {
							int bar_v = friend_u.get(jf);
							if (notC.contains(bar_v)) {
								int bar_v_index = userId2Index.get(bar_v);
								for (int k = 0; k < nTopics; k++) {
									lambda_den2[bar_v_index][k] += eta_a[u][k]
											* (Math.exp(pi_d[bar_v_index][k]) / phi_den_u[k]);
								}
							}
						}
					}

					for (int k = 0; k < nTopics; k++) {
						// The activating user receives the total responsibility as the numerator
						// of its destination weight.
						lambda_num2[a_user_index][k] += sum_eta_a[k];
					}

					// Every recent activator, influencer or not, adds to the source denominator in
					// proportion to its share of theta_den.
					for (int u : F_i_indices) {
						for (int k = 0; k < nTopics; k++) {
							delta_den2[u][k] += (Math.exp(pi_s[u][k]) / theta_den[k]) * sum_eta_a[k];
						}
					}

				}

				prev.add(a);
				notC.remove(a.userId);
			}
		}

		double pi_s_num_update, pi_s_den_update, pi_d_num_update, pi_d_den_update;

		// Multiplicative update in log space: adding log(num/den) multiplies exp(pi_s) by num/den.
		// For num 3 and den 1.5 it adds about 0.693, doubling the weight.
		for (int u = 0; u < nUsers; u++) {
			for (int k = 0; k < nTopics; k++) {
				pi_s_num_update = delta_num1[u][k] + delta_num2[u][k];
				pi_s_den_update = delta_den1[u][k] + delta_den2[u][k];

				pi_d_num_update = lambda_num1[u][k] + lambda_num2[u][k];
				pi_d_den_update = lambda_den1[u][k] + lambda_den2[u][k];

				if (Double.isNaN(pi_s_num_update) || Double.isNaN(pi_s_den_update)
						|| Double.isNaN(pi_d_num_update) || Double.isNaN(pi_d_den_update)) {
					throw new RuntimeException("Pi_s_num\t" + pi_s_num_update +
							"\nPi_s_den\t" + pi_s_den_update +
							"\nPi_d_num\t" + pi_d_num_update +
							"pi_d_den\t" + pi_d_den_update);
				}

				// A zero numerator leaves the weight unchanged instead of adding log(0) =
				// -infinity.
				if (pi_s_num_update != 0.)
					pi_s[u][k] += Math.log(pi_s_num_update / pi_s_den_update);
				if (pi_d_num_update != 0.)
					pi_d[u][k] += Math.log(pi_d_num_update / pi_d_den_update);
			}
		}

		debug("done!\t[" + (System.currentTimeMillis() - start) + "]\n");
	}

	private void computeVarThetaVarPhi() {
		double[] varThetaDen = new double[nTopics];
		double[] varPhiDen = new double[nTopics];

		// Normalization is per topic across users, so each varTheta/varPhi column sums to 1.
		// min_value keeps every entry positive, which keeps the logs in computeLogLikelihood
		// finite.
		for (int k = 0; k < nTopics; k++) {
			for (int u = 0; u < nUsers; u++) {
				varThetaDen[k] += Math.exp(pi_s[u][k]) + min_value;
				varPhiDen[k] += Math.exp(pi_d[u][k]) + min_value;
			}
		}

		for (int u = 0; u < nUsers; u++) {
			for (int k = 0; k < nTopics; k++) {
				// For two users with exp values 1 and 3 and min_value 1e-4, the first gets
				// 1.0001/4.0002, about 0.25.
				varTheta[u][k] = (Math.exp(pi_s[u][k]) + min_value) / varThetaDen[k];
				varPhi[u][k] = (Math.exp(pi_d[u][k]) + min_value) / varPhiDen[k];
			}
		}
	}

	/**
	 *
	 * @param t
	 *            time stamp of activation
	 * @param prev
	 *            previous activations on the item, sorted by time stamp
	 * @return users who performed activations within deltaT before time t
	 */
	private IntArrayList computeF_i(long t, ArrayList<Activation> prev) {
		IntArrayList F_i = new IntArrayList();

		// Scans from the newest earlier activation and breaks at the first one older than deltaT;
		// since prev is ascending, all earlier ones are older too.
		for (int i = prev.size() - 1; i >= 0; i--) {
			Activation a = prev.get(i);
			if (t - a.timeStamp > deltaT)
				break;
			F_i.add(a.userId);
		}

		return F_i;
	}

	/**
	 * Compute the friends of uId who previously performed an activions on item
	 * i, within deltaT before t_u
	 *
	 * @param uId
	 *            user id
	 * @param t_u
	 *            time stamp of the activation of uId
	 * @param prev
	 *            previous activations on the item, sorted by time stamp
	 * @return ids of the users with an edge towards uId
	 */
	private IntArrayList computeF_iu(int uId, long t_u, ArrayList<Activation> prev) {
		IntArrayList F_iu = new IntArrayList();
		for (int i = prev.size() - 1; i >= 0; i--) {
			Activation a = prev.get(i);
			if (t_u - a.timeStamp > deltaT)
				break;
			// The edge is tested from the earlier activator to uId, so only in-neighbours of the
			// current user qualify.
			if (linksHandler.existsEdge(a.userId, uId)) {
				F_iu.add(a.userId);
			}
		}

		return F_iu;
	}

	private CCNModel buildModel() {
		CCNModel model = new CCNModel();

		model.setGamma(gamma);

		model.setNTopics(nTopics);

		model.setUsers(userArray);

		model.setUserIdToIndex(userId2Index);

		model.setPi_s(pi_s);
		model.setPi_d(pi_d);

		model.setVarTheta(varTheta);
		model.setVarPhi(varPhi);

		model.setPi(pi);

		model.setPropagationInfo(propagationInfo);

		return model;
	}

	private void debug(String message) {
		if (debug)
			System.out.print(message);
	}

	/**
	 * @param args
	 *            args[0]: the path to the conf file args[1]: the path to the
	 *            links/friendships file args[2]: the path to the
	 *            actions/activations file args[3]: the number of latent topics
	 *            args[4]: the number of max iteractions args[5]: the delta
	 *            between the activation of one user and the activation of its
	 *            friends args[6]: the output file. With no arguments, the
	 *            twitter/ sample and the settings below are used.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("Community Cascade Network Model Inference (opt)");
		System.out.println(CCNOpt.class.getSimpleName() + " is launching on " + System.getProperty("os.name") + " OS ("
				+ System.getProperty("os.arch") + ")");

		String folder = "twitter/";
		// With no arguments, a sample folder, 3 topics, 100 iterations and a window of 86400000
		// timestamp units are used.
		if (args.length == 0)
			args = new String[]{
				folder + "conf.inf",
				folder + "links.txt",
				folder + "actions.txt",
				"3",
				"100",
				86400000 + "",
				folder + "model"

		};

		// Any other argument count below seven prints usage and exits without training.
		if (args.length < 7) {
			printUsage();
			return;
		}

		String confFile = args[0];
		String linksFile = args[1];
		String actionsFile = args[2];
		int nTopics = Integer.parseInt(args[3]);
		int nMaxIteration = Integer.parseInt(args[4]);
		long deltaT = Long.parseLong(args[5]);
		String outputFile = args[6];

		ActivationsHandler activationsHandler = new ActivationsHandler();
		activationsHandler.read(actionsFile, confFile);
		activationsHandler.printInfo();

		LinksHandler linksHandler = new LinksHandler();
		linksHandler.read(linksFile);
		linksHandler.printInfo();

		CCNOpt ccn = new CCNOpt();

		ccn.nTopics = nTopics;
		ccn.nMaxIterations = nMaxIteration;
		// A zero or negative delta means an unlimited window, so every earlier activation on the
		// item is considered.
		if (deltaT > 0)
			ccn.deltaT = deltaT;
		else
			ccn.deltaT = Long.MAX_VALUE;

		// Smoothing constant 1e-4, added to exponentiated weights so no theta, phi or varTheta
		// entry reaches zero.
		ccn.min_value = Math.pow(10., -4);
		ccn.outputFile = outputFile;
		ccn.debug = true;
		ccn.bayesianInit = false; // if "true" uses bayesian mode, if "false"
									// uses
		// random init
		ccn.save_step = 10; // number of iteration to wait before save the
							// partial
		// model

		ccn.build(activationsHandler, linksHandler);
	}

	private static void printUsage() {
		System.out.println(
				"<readingConfigurationFile> <friendshipPath> <trainingFilePath> <nTopics> <nMaxIterations> <delta> <output>");
	}
}
