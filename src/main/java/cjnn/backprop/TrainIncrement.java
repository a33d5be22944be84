package cjnn.backprop;

import java.io.IOException;

public class TrainIncrement {
	
	public static void main(String[] args) throws IOException {
		Network net =new NetworkBasic();
		net.loadLearningParameters();
		net.trainIncrement(1000);
	}
}
