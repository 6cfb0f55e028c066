package utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class IOManager {

	/**
	 * Writes the object to the file with Java serialization.
	 *
	 * @param o
	 *            a Serializable object
	 * @param file
	 *            the path of the file to (over)write
	 */
	public static void writeObjectOnFile(Object o, String file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(o);
		}
	}
}
