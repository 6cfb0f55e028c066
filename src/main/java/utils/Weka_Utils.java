package utils;

public class Weka_Utils {

	/**
	 * Divides every value in place by the sum of the array.
	 *
	 * @param values
	 *            the array to normalise
	 */
	public static void normalize(double[] values) {
		double sum = 0.;
		for (double v : values)
			sum += v;
		for (int i = 0; i < values.length; i++)
			values[i] /= sum;
	}
}
