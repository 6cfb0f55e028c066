package handlers;

import beans.Activation;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Reads the actions file, one adoption a line, in the columns that the conf file names: the
 * 0-based columns "user", "item" and "timestamp" (milliseconds), split by the regular expression
 * "separator".
 */
public class ActivationsHandler {
	private Int2ObjectLinkedOpenHashMap<ArrayList<Activation>> actionsForItem = new Int2ObjectLinkedOpenHashMap<>();
	private IntOpenHashSet users = new IntOpenHashSet();
	private int nActivations;

	/**
	 * @param actionsFile
	 *            the path to the actions file
	 * @param confFile
	 *            the path to the reading configuration, a Properties file
	 */
	public void read(String actionsFile, String confFile) throws IOException {
		Properties conf = new Properties();
		try (FileReader reader = new FileReader(confFile)) {
			conf.load(reader);
		}
		int userColumn = Integer.parseInt(conf.getProperty("user"));
		int itemColumn = Integer.parseInt(conf.getProperty("item"));
		int timestampColumn = Integer.parseInt(conf.getProperty("timestamp"));
		String separator = conf.getProperty("separator");

		try (BufferedReader reader = new BufferedReader(new FileReader(actionsFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				String[] tokens = line.split(separator);
				Activation a = new Activation(Integer.parseInt(tokens[userColumn]), Integer.parseInt(tokens[itemColumn]),
						Long.parseLong(tokens[timestampColumn]));
				if (!actionsForItem.containsKey(a.itemId))
					actionsForItem.put(a.itemId, new ArrayList<>());
				actionsForItem.get(a.itemId).add(a);
				users.add(a.userId);
				nActivations++;
			}
		}
	}

	public void printInfo() {
		System.out.println("Activations:\t" + nActivations);
		System.out.println("Users:\t" + users.size());
		System.out.println("Items:\t" + actionsForItem.size());
	}

	public int getNItems() {
		return actionsForItem.size();
	}

	public int[] getItemArray() {
		return actionsForItem.keySet().toIntArray();
	}

	/**
	 * @param itemId
	 *            item id
	 * @return the activations of the item, in the order they were read
	 */
	public ArrayList<Activation> getActionsForItem(int itemId) {
		return actionsForItem.get(itemId);
	}
}
