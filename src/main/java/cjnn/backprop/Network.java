/*
 * Operations of a trainable network: build its layers from a file or from counts and beta, set or
 * randomize weights, load learning parameters and training or validation data, standardize inputs,
 * train, and query outputs. TrainIncrement shows one working order: set the working folder,
 * configure the network, load learning parameters, then call trainIncrement. ffOutClass returns a
 * single int for an input vector rather than an output array.
 */
package cjnn.backprop;

public interface Network {

	public void configureNetwork();

	public void configureNetwork(String netFileName);

	public void configureNetwork(int nLayers, int[] nNeurons, double beta);

	public void setWorkingFolder(String folder);

	public void writeNetConfigFile(String fileName);

	public void writeLearningParamFile(String fileName);

	public double[] ffOut(double[] in);

	public double[] ffOutStandard(double[] in);

	public int ffOutClass(double[] in);

	public Layer getLayer(int layerNum);

	public int getNLayers();

	public double getBeta();

	public int[] getNNeurons();

	public void writeWeights(String weightFileName);

	public void readWeights(String weightFileName);

	public void ranWeights();

	public void ranWeights(long seed, double wAmp);

	public void loadLearningParameters(String paramFileName);

	public void loadLearningParameters();

	public void setLearningParameters(double eta, double alpha);

	public void loadTrainData(String trainingFileName);

	public void loadValidData(String validationFileName);

	public void standardizeTrainData();

	public void standardizeTrainData(int inputNumber);

	public void readStandardFile();

	public void updateStandardFile();

	public void trainIncrement();

	public void trainIncrement(int nEpochs);

	public void outTrData();

	public void outVlData();

	public void outAct();

	public void printTrainData();

}
