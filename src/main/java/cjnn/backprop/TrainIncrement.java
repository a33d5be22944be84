/*
 * Entry point: takes the working folder from the first argument or the current directory,
 * configures, loads learning parameters, then trains with 1000.
 */
package cjnn.backprop;

import java.io.IOException;

public class TrainIncrement {
	
	public static void main(String[] args) throws IOException {
		Network net =new NetworkBasic();
		net.setWorkingFolder(args.length > 0 ? args[0] : ".");
		net.configureNetwork();
		net.loadLearningParameters();
		net.trainIncrement(1000);
	}
}
