/*
 * Builds, configures, trains and runs a layered feed-forward network trained by backpropagation.
 * Layers live in the layer array from index 1, and the input layer exists only as the width
 * nNeurons[0]. A caller first sets a working folder or resource stream, then configures the
 * network from a key=value file or from arguments, and then weights are randomized or read from a
 * file. Training records are whitespace-separated inputs followed by targets. They can be
 * standardized with a per-input mean and deviation kept in data.standard, then trained online
 * (trainIncrement) or in batch (trainBatch). Errors are appended to err.txt, and improved and
 * final weights go to weights.min and weights.last in the working folder.
 */
package cjnn.backprop;

import cjnn.util.LCDException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * All network, data and training state lives in instance fields, so every method reads and changes
 * the same layers and data arrays; instance() hands out one shared object.
 */
public class NetworkBasic implements Network {

	// config constants and vars
	private int nLayers; // number of layers (hidden + outputs)
	/**
	 * Holds nLayers + 1 entries: index 0 is the input width, index nLayers the output width.
	 */
	private int[] nNeurons; // number of neurons in each layer
	private double beta; // activation function parameter
	/**
	 * layer[0] stays null, so layer numbers and indices match; each layer takes the previous
	 * layer's neuron count as its input width.
	 */
	public Layer[] layer; // array of layers (including input)
	private long rndSeed; // random number seed
	/**
	 * Weights are drawn between -|rndRange| and +|rndRange|.
	 */
	private double rndRange; // range for uniform distribution of weights
	// data file reading
	private double[][] trInData; // array to store input training data
	private double[][] trOutData; // array to store output training data
	private double[][] vlInData; // array to store input validation data
	private double[][] vlOutData; // array to store output validation data
	private double[] outTemp; // temporary storage for output data
	/**
	 * The defaults mu 0 and sigma 1, set in buildNetwork, make ffOutStandard pass inputs unchanged
	 * until standardization or readStandardFile replaces them.
	 */
	private double[] mu; // mean values of input data (for standardization)
	private double[] sigma; // standard deviations of input data (for
							// standardization)
	private int trRecNum; // record number in training file
	private int vlRecNum; // record number in validation file

	// learning parameters
	private double eta; // learning rate
	private double alpha; // momentum term coefficient
	/**
	 * Set by loadValidData or by a validation entry in the learning file, and cleared by
	 * setLearningParameters; it decides whether validation error picks the weights saved to
	 * weights.min and whether standardization also rescales validation inputs.
	 */
	private boolean validation; // are we using validation data?
	/**
	 * Written to and restored from the weights file, so a resumed run keeps counting epochs.
	 */
	private int epoch; // current epoch count

	// file constants and vars
	private final String weightsMinFN = "weights.min";
	private final String weightsLastFN = "weights.last";
	private final String errorFN = "err.txt";
	private final String standardFN = "data.standard";
	private String trDataFileName; // file holding the training data
	private String vlDataFileName; // file holding the validation data

	private java.io.File workingFolder; // working folder
	private String resourceStream; // resource stream
	/**
	 * When both sources are set, getInputReader prefers the resource stream; the methods that
	 * write files and the data loaders use only the working folder.
	 */
	private boolean trueWorkingFolder = false; // is a workingFolder set?
	private boolean trueResourceStream = false; // is a resourceStream set?

	private static NetworkBasic theNetworkBasic;
	/**
	 * Creates the shared instance on the first call; any failure during construction is rethrown
	 * as LCDException.
	 */
	public static NetworkBasic instance(){
	  if (theNetworkBasic==null){
		try{
		  theNetworkBasic = new NetworkBasic();
		}catch (Throwable t){
		  throw new LCDException("CJNN: unable to instantiate NetworkBasic");
		}
	  }
	  return theNetworkBasic;
	}
	
	/**
	 * Rejects a path that is not an existing directory, so the file methods never get a folder
	 * that was missing when it was set.
	 */
	public void setWorkingFolder(String workingFolderName) {
		workingFolder = new File(workingFolderName);
		if (!workingFolder.isDirectory())
			throw new LCDException("CJNN: working folder " + workingFolder + " not found");
		trueWorkingFolder = true;
	}

	/**
	 * The name is used as a plain prefix, so "/nets/" with "network.net" looks up
	 * "/nets/network.net".
	 */
	public void setResourceStream(String resourceStreamName) {
		resourceStream = resourceStreamName;
		trueResourceStream = true;
	}

	public void configureNetwork() {
		configureNetwork("network.net");
	}

	// this unifies reading a file from the resourceStream or the working folder
	private BufferedReader getInputReader(String fileName) {
		BufferedReader fisRead;
		InputStream is;
		File file;
		FileInputStream fis;

		// The resource is looked up relative to this class under resourceStream + fileName, and
		// read as ASCII.
		if (trueResourceStream) {
			try {
				is = NetworkBasic.class.getResourceAsStream(resourceStream + fileName);
				fisRead = new BufferedReader(new InputStreamReader(is, "ascii"));
				return fisRead;
			} catch (IOException x) {
				throw new LCDException("CJNN: problem creating Buffered Reader from resourceStream", x);
			}
		}else {
			// The file branch needs a working folder, because the file name is resolved inside it.
			if (!trueWorkingFolder)
				throw new LCDException("CJNN: working folder not set");
			try {
				file = new File(workingFolder, fileName);
				fis = new FileInputStream(file);
				fisRead = new BufferedReader(new InputStreamReader(fis, "ascii"));
			} catch (IOException x) {
				throw new LCDException("CJNN: problem creating Buffered Reader from File", x);
			}
		}
		return fisRead;
	}

	/**
	 * Each key is told apart only by its second character: nLayers gives 'L', nNeurons 'N', beta
	 * 'e', rSeed 'S', rRange 'R' and wFile 'F', the same keys writeNetConfigFile writes; other
	 * keys are ignored.
	 */
	public void configureNetwork(String netFileName) {
		int nLayers, nNcount;
		int[] nNeurons;
		BufferedReader fisRead;
		boolean wfilename;
		String weightFileName;
		String s, key, value;
		StringTokenizer st;
		char k;

		if (!trueWorkingFolder && !trueResourceStream)
			throw new LCDException("CJNN: working folder/ resource stream not set");

		wfilename = false;

		try {
			fisRead = getInputReader(netFileName);

			// Defaults for absent keys: beta 0.5, seed 0 (later replaced by a time-based seed),
			// range 0.5 and no weight file.
			nLayers = 0;
			nNeurons = null;
			nNcount = 0;
			beta = 0.5;
			rndSeed = 0;
			rndRange = 0.5;
			weightFileName = "";

			do {
				s = fisRead.readLine();
				if (s == null)
					break;

				// Empty lines and lines starting with a space or '#' are skipped; any other line
				// needs a value after '=', otherwise nextToken throws.
				if (s.length() == 0)
					continue;
				if (s.charAt(0) == ' ')
					continue;
				if (s.charAt(0) == '#')
					continue;
				if (s.charAt(0) == '\n')
					continue;

				st = new StringTokenizer(s, "=");
				key = st.nextToken();
				k = key.charAt(1); // characters unused
				value = st.nextToken();

				switch (k) {
				// nNeurons entries fill in order: input width, then hidden layers, then outputs.
				// nLayers must come first because it allocates the array. The guard allows at most
				// nLayers + 1 entries; with nLayers=2, the fourth nNeurons line throws.
				case 'N': // nNeurons
					if (nNcount > nLayers)
						throw new LCDException("CJNN: nNeurons and nLayers donot match " + netFileName);
					if (nNeurons != null) {
						nNeurons[nNcount] = Integer.parseInt(value);
						nNcount++;
					} else
						throw new LCDException("CJNN: nLayers not specified in " + netFileName);
					break;
				case 'L': // nLayers don't forget this is an actual hidden layers
							// + output layers
					nLayers = Integer.parseInt(value);
					nNeurons = new int[nLayers + 1];
					break;
				case 'e': // beta
					beta = Double.parseDouble(value);
					break;
				case 'S': // rndSeed
					rndSeed = Long.parseLong(value);
					break;
				case 'R': // rndRange
					rndRange = Double.parseDouble(value);
					break;
				case 'F': // weight filename
					weightFileName = value;
					wfilename = true;
					break;
				default:
					break;
				}
			} while (true);
			fisRead.close();

			// Because the guard above caps the count at nLayers + 1, this check passes only when
			// exactly nLayers + 1 widths were given; for example, nLayers=2 needs three nNeurons
			// lines.
			if (nLayers < nNcount)
				buildNetwork(nLayers, nNeurons, beta);
			else
				throw new LCDException("CJNN: layers specified doesnot match nLayers in " + netFileName);

			// With a weight file, epoch comes from that file; otherwise the weights are randomized
			// and epoch restarts at 0.
			if (wfilename) {
				readWeights(weightFileName);
			} else {
				ranWeights();
				epoch = 0;
			}
		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
	}

	/**
	 * Takes nNeurons with nL + 1 entries. Unlike the file-based overload, it neither randomizes
	 * nor reads weights and leaves epoch unchanged.
	 */
	public void configureNetwork(int nL, int[] nNeurons, double beta) {
		if (!trueWorkingFolder && !trueResourceStream)
			throw new LCDException("CJNN: working folder/ resource stream not set");
		buildNetwork(nL, nNeurons, beta);
	}

	/**
	 * Keeps the caller's nNeurons array itself, clears the data file names and resets mu and sigma
	 * to identity. It then creates one LayerBasic per layer from that layer's width, the previous
	 * layer's width and beta.
	 */
	private void buildNetwork(int nL, int[] nNeurons, double beta) {
		nLayers = nL;
		this.nNeurons = nNeurons;

		this.beta = beta;
		trDataFileName = "";
		vlDataFileName = "";

		mu = new double[nNeurons[0]];
		sigma = new double[nNeurons[0]];
		for (int i = 0; i < nNeurons[0]; i++) {
			mu[i] = 0.0;
			sigma[i] = 1.0;
		}
		System.err.println("******************************************");
		System.err.println("      mu.length : " + mu.length);
		System.err.println("   sigma.length : " + sigma.length);
		System.err.println("******************************************");

		layer = new LayerBasic[nL + 1];
		layer[0] = null;

		for (int nl = 1; nl <= nL; nl++) {
			layer[nl] = new LayerBasic(nNeurons[nl], nNeurons[nl - 1], beta);
		}

		// outTemp is sized to the output width of the new shape.
		outTemp = new double[nNeurons[nLayers]];

		System.err.println("******************************************");
		System.err.println("* CJNN");
		System.err.println("* Network");
		System.err.println("*      nLayers : " + nLayers);
		for (int nl = 0; nl <= nLayers; nl++) {
			System.err.println("*     nNeurons : " + nNeurons[nl]);
		}
		System.err.println("*         beta : " + beta);
		System.err.println("*      rndSeed : " + rndSeed);
		System.err.println("*     rndRange : " + rndRange);
		System.err.println("******************************************");

	}

	/**
	 * Writes a file that configureNetwork(String) parses back into the same shape. Because the
	 * wFile line names weights.min, reloading it reads the saved best weights instead of
	 * randomizing.
	 */
	public void writeNetConfigFile(String fileName) {
		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");
		try {
			File file = new File(workingFolder, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter fosWrite = new BufferedWriter(new OutputStreamWriter(fos, "ascii"));
			fosWrite.write("###############################################\n");
			fosWrite.write("#  Network Configuration file written by cjnn\n");
			fosWrite.write("###############################################\n");
			fosWrite.write("\n");
			fosWrite.write("#  The number of layers\n");
			fosWrite.write("#  (the input layer is not considered a layer)\n");
			fosWrite.write("nLayers=" + nLayers + "\n");
			fosWrite.write("\n");
			fosWrite.write("#  The number of units in the input layer\n");
			// The input width goes first because the parser fills nNeurons from index 0.
			fosWrite.write("nNeurons=" + nNeurons[0] + "\n");
			fosWrite.write("\n");
			fosWrite.write("#  The number of units in the hidden and output layers\n");
			for (int i = 1; i <= nLayers; i++) {
				fosWrite.write("nNeurons=" + nNeurons[i] + "\n");
			}
			fosWrite.write("\n");
			fosWrite.write("#  The steepness parameter beta\n");
			fosWrite.write("beta=" + beta + "\n");
			fosWrite.write("\n");
			fosWrite.write("#  The random number seed used in intializing the weights\n");
			fosWrite.write("#  (if rSeed=0, seed is taken from system time)\n");
			fosWrite.write	("rSeed=" + rndSeed + "\n");
			fosWrite.write("\n");
			fosWrite.write("#  The random number range\n");
			fosWrite.write("#  (weights have a unform distribution in the range -rRange and rRange)\n");
			fosWrite.write("rRange=" + rndRange + "\n");
			fosWrite.write("\n");
			fosWrite.write("#  The weights and biases file to load\n");
			fosWrite.write("#  (if this is specified, the weights and biases\n");
			fosWrite.write("#      are not randomized.  by default, the file is\n");
			fosWrite.write("#      \"weights.min\".  if you want to randomize the\n");
			fosWrite.write("#      weights, comment out the next line)\n");
			fosWrite.write("wFile=" + weightsMinFN + "\n");
			fosWrite.flush();
			fos.close();

		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}

	}

	/**
	 * Each layer's output feeds the next layer, starting from the caller's input at layer 1. No
	 * standardization is applied here, so inputs must already be on the scale the network was
	 * trained on.
	 */
	public double[] ffOut(double[] in) {
		layer[1].ff(in);
		for (int l = 2; l <= nLayers; l++) {
			layer[l].ff(layer[l - 1].getOutput());
		}
		return layer[nLayers].getOutput();
	}

	/**
	 * Builds a new array of (x - mu) / sigma per input, leaving the caller's array untouched. For
	 * example, mu=2, sigma=1 and x=3 gives 1.
	 */
	public double[] ffOutStandard(double[] in) {
		int i;
		double[] inTmp;

		inTmp = new double[nNeurons[0]];
		for (i = 0; i < nNeurons[0]; i++) {
			inTmp[i] = (in[i] - mu[i]) / sigma[i];
		}
		return ffOut(inTmp);
	}

	/**
	 * Returns the 1-based index of the largest output after standardization; the strict comparison
	 * keeps the first of equal values, so outputs [0.1, 0.7, 0.7] give class 2.
	 */
	public int ffOutClass(double[] in) {
		double max;
		int imax;

		outTemp = ffOutStandard(in);

		max = outTemp[0];
		imax = 0;
		for (int i = 0; i < nNeurons[nLayers]; i++) {
			if (max < outTemp[i]) {
				max = outTemp[i];
				imax = i;
			}
		}
		return (imax + 1);
	}

	/**
	 * Valid numbers are 1..nLayers; 0 returns the null placeholder for the input layer.
	 */
	public Layer getLayer(int layerNum) {
		return layer[layerNum];
	}

	public int getNLayers() {
		return nLayers;
	}

	public double getBeta() {
		return beta;
	}

	/**
	 * Returns the same array the network uses, so changing it changes the sizes every loop reads.
	 */
	public int[] getNNeurons() {
		return nNeurons;
	}

	/**
	 * Replaces the stored seed and range, reinitializes every weight and restarts the epoch count.
	 */
	public void ranWeights(long rndSeed, double rndRange) {
		this.rndSeed = rndSeed;
		this.rndRange = rndRange;
		ranWeights();
		epoch = 0;
	}

	/**
	 * A seed of 0 is replaced by the clock modulo 1,000,000 and stored, so the seed actually used
	 * is logged and later written by writeNetConfigFile. One Random is shared across layers and
	 * neurons in a fixed order, so the same seed and shape reproduce the same weights.
	 */
	public void ranWeights() {
		if (rndSeed == 0)
			rndSeed = System.currentTimeMillis() % 1000000;

		System.err.println("******************************************");
		System.err.println("* Randomizing weights:");
		System.err.println("*    rndSeed: " + rndSeed);

		Random rnd = new Random(rndSeed);
		double rmax = Math.abs(rndRange);
		double rmin = -Math.abs(rndRange);

		System.err.println("*     rndMax: " + rmax);
		System.err.println("*     rndMin: " + rmin);
		System.err.println("******************************************");

		for (int l = 1; l <= nLayers; l++) {
			// getNeuron takes 1-based neuron numbers.
			for (int n = 1; n <= nNeurons[l]; n++) {
				layer[l].getNeuron(n).ranWeights(rnd, rmax, rmin);
			}
		}
	}

	/**
	 * The layout is "epoch : E", then "layer : l" for each layer, and for each neuron "neuron : n"
	 * followed by one line of nNeurons[l-1] + 1 weights (indices 0..nNeurons[l-1]). A neuron fed
	 * by 3 inputs therefore writes 4 numbers. readWeights expects exactly this layout.
	 */
	public void writeWeights(String fileName) {
		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");

		try {
			File file = new File(workingFolder, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter fosWrite = new BufferedWriter(new OutputStreamWriter(fos, "ascii"));

			fosWrite.write("epoch : " + epoch + "\n");
			for (int l = 1; l <= nLayers; l++) {
				fosWrite.write("layer : " + l + "\n");
				for (int n = 1; n <= nNeurons[l]; n++) {
					fosWrite.write("neuron : " + n + "\n");
					for (int d = 0; d <= nNeurons[l - 1]; d++)
						fosWrite.write(layer[l].getNeuron(n).getW()[d] + " ");
					fosWrite.write("\n");
				}
			}
			fosWrite.flush();
			fosWrite.close();
		} catch (IOException x) {
			throw new LCDException("CJNN: IOException \n Folder: " +
					workingFolder.toString()  + "\n File: " +
					fileName + "", x);
		}

	}

	/**
	 * Reads the writeWeights layout through getInputReader, so weights can come from a resource
	 * stream. The network must already be built with a matching shape; a wrong tag, layer number,
	 * neuron number or weight count throws LCDException.
	 */
	public void readWeights(String fileName) {
		BufferedReader fisRead = null;

		String line, token;
		StringTokenizer stE, stL, stN, stW;
		double[] W;
		int nW, nWexp;

		try{
			fisRead = getInputReader(fileName);

			line = fisRead.readLine();
			// The delimiter string makes space and colon each a separator, so "epoch : 12" yields
			// the tokens "epoch" and "12".
			stE = new StringTokenizer(line, " : ");
			token = stE.nextToken();
			if (!token.equals("epoch"))
				throw new LCDException("CJNN: in file " + fileName + " \"epoch\" tag expected");
			epoch = Integer.parseInt(stE.nextToken());

			for (int l = 1; l <= nLayers; l++) {
				line = fisRead.readLine();
				stL = new StringTokenizer(line, " : ");
				token = stL.nextToken();
				if (!token.equals("layer"))
					throw new LCDException("CJNN: in file " + fileName + " \"layer\" tag expected");
				token = stL.nextToken();
				if (Integer.parseInt(token) != l)
					throw new LCDException("CJNN: in file " + fileName + " layer number \"" + l
							+ "\" expected");

				for (int n = 1; n <= nNeurons[l]; n++) {
					line = fisRead.readLine();
					stN = new StringTokenizer(line, " : ");
					token = stN.nextToken();
					if (!token.equals("neuron"))
						throw new LCDException("CJNN: in file " + fileName + " \"neuron\" tag expected");
					token = stN.nextToken();
					if (Integer.parseInt(token) != n)
						throw new LCDException("CJNN: in file " + fileName + " layer number \"" + l
								+ "\" expected");

					line = fisRead.readLine();
					line.trim();
					stW = new StringTokenizer(line, " ");
					nW = stW.countTokens();
					// A layer fed by 4 neurons expects 5 numbers per line.
					if (nW != nNeurons[l - 1] + 1) {
						nWexp = nNeurons[l - 1] + 1;
						throw	new LCDException("CJNN: in file " + fileName + ", " + nWexp + " weights expected in layer " + l +" neuron " +	n + ". Found "	+ nW + " ");
					}
					W = new double[nW];
					for (int w = 0; w < nW; w++) {
						W[w] = Double.parseDouble(stW.nextToken());
					}
					layer[l].getNeuron(n).setWeights(W);
				}
			}
			fisRead.close();
		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
		System.err.println("******************************************");
		System.err.println("* Read weights:");
		System.err.println("*    fileName: " + fileName);
		System.err.println("******************************************");
	}

	public void loadLearningParameters() {
		loadLearningParameters("load.learning");
	}

	/**
	 * Reads only from the working folder. Keys are told apart by their first character: eta 'e',
	 * alpha 'a', trainingDataFile 't', validationDataFile 'v'. The network must be configured
	 * first, because loading sizes the data arrays from nNeurons.
	 */
	public void loadLearningParameters(String fileName) {
		String trDataFileName, vlDataFileName;
		FileInputStream fis;
		BufferedReader fisRead;
		String s, key, value;
		StringTokenizer st;
		char k;

		trDataFileName = "";
		vlDataFileName = "";

		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");

		try {
			File file = new File(workingFolder, fileName);
			fis = new FileInputStream(file);
			fisRead = new BufferedReader(new InputStreamReader(fis, "ascii"));

			// Defaults are eta 0.1, alpha 0.5 and no validation; validation turns on only when a
			// validation file is named.
			eta = 0.1;
			alpha = 0.5;
			validation = false;
			do {
				s = fisRead.readLine();
				if (s == null)
					break;

				if (s.length() == 0)
					continue;
				if (s.charAt(0) == ' ')
					continue;
				if (s.charAt(0) == '#')
					continue;
				if (s.charAt(0) == '\n')
					continue;

				st = new StringTokenizer(s, "=");
				key = st.nextToken();
				k = key.charAt(0); // characters unused
				value = st.nextToken();

				switch (k) {
				case 'e':
					eta = Double.parseDouble(value);
					break;
				case 'a':
					alpha = Double.parseDouble(value);
					break;
				case 't':
					trDataFileName = value;
					this.trDataFileName = trDataFileName;
					break;
				case 'v':
					vlDataFileName = value;
					this.vlDataFileName = vlDataFileName;
					break;
				default:
					break;
				}
			} while (true);
			fisRead.close();

			// The training file is required and is checked only after the whole parameter file has
			// been read; the validation file is optional.
			if (trDataFileName.equalsIgnoreCase(""))
				throw new LCDException("CJNN: training data filename not set.");
			loadTRData(trDataFileName);
			if (!vlDataFileName.equalsIgnoreCase("")) {
				loadVLData(vlDataFileName);
				validation = true;
			}
		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
		System.err.println("******************************************");
		System.err.println("* Learning Parameters");
		System.err.println("*         learning rate : " + eta);
		System.err.println("*         momentum coef : " + alpha);
		System.err.println("*    training data file : " + trDataFileName);
		System.err.println("*  validation data file : " + vlDataFileName);
		System.err.println("******************************************");
	}

	/**
	 * Writes a file loadLearningParameters reads back. Without validation the validation line
	 * starts with '#', so a reload skips it and validation stays off.
	 */
	public void writeLearningParamFile(String fileName) {
		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");
		try {
			File file = new File(workingFolder, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter fosWrite = new BufferedWriter(new OutputStreamWriter(fos, "ascii"));

			fosWrite.write("##################################################\n");
			fosWrite.write("#  Network Training Parameter file written by cjnn\n");
			fosWrite.write("##################################################\n");
			fosWrite.write("\n");
			fosWrite.write("# Learning rate, eta\n");
			fosWrite.write("eta=" + eta + "\n");
			fosWrite.write("\n");
			fosWrite.write("# Momentum term coefficient, alpha\n");
			fosWrite.write("alpha=" + alpha + "\n");
			fosWrite.write("\n");
			fosWrite.write("# Training data file name\n");
			fosWrite.write("trainingDataFile=" + trDataFileName + "\n");
			fosWrite.write("\n");
			fosWrite.write("# Validation data file name\n");
			if (validation)
				fosWrite.write("validationDataFile=" + vlDataFileName + "\n");
			else
				fosWrite.write("#validationDataFile=" + vlDataFileName + "\n");
			fosWrite.flush();
			fosWrite.close();

		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
	}

	/**
	 * Clears validation; validation data loaded earlier stays in its arrays but no longer affects
	 * training or standardization.
	 */
	public void setLearningParameters(double eta, double alpha) {
		this.eta = eta;
		this.alpha = alpha;
		validation = false;
	}

	public void loadTrainData(String fileName) {
		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");
		trDataFileName = fileName;
		try {
			loadTRData(fileName);
		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
		System.err.println("******************************************");
		System.err.println("*    training data file : " + fileName);
		System.err.println("******************************************");
	}

	public void loadValidData(String fileName) {
		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");
		vlDataFileName = fileName;
		try {
			loadVLData(fileName);
		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
		validation = true;
		System.err.println("******************************************");
		System.err.println("*  validation data file : " + fileName);
		System.err.println("******************************************");
	}

	/**
	 * Works in two passes: it counts lines to size the arrays, then loadData parses them. A
	 * counted blank line has zero tokens, which loadData rejects.
	 */
	void loadTRData(String trDataFileName) throws IOException {

		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");

		File file = new File(workingFolder, trDataFileName);
		FileInputStream fis = new FileInputStream(file);
		BufferedReader fisRead = new BufferedReader(new InputStreamReader(fis, "ascii"));

		String line;
		int lCount = 0;
		while ((line = fisRead.readLine()) != null) {
			lCount++;
		}
		System.err.println(" Training Data file.  Found records : " + lCount);

		trInData = new double[lCount][nNeurons[0]];
		trOutData = new double[lCount][nNeurons[nLayers]];
		fisRead.close();
		fis.close();

		trRecNum = loadData(trDataFileName, trInData, trOutData);
	}

	/**
	 * Standardizes every input column using statistics from the training data only.
	 */
	public void standardizeTrainData() {
		for (int dim = 0; dim < nNeurons[0]; dim++)
			standardizeTrainData(dim);
	}

	/**
	 * Writes one "mu  sigma" line per input, the layout readStandardFile parses.
	 */
	public void updateStandardFile() {
		int i;

		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");
		try {
			File file = new File(workingFolder, standardFN);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter fosWrite = new BufferedWriter(new OutputStreamWriter(fos, "ascii"));
			for (i = 0; i < nNeurons[0]; i++) {
				fosWrite.write(mu[i] + "  " + sigma[i] + "\n");
			}
			fosWrite.flush();
			fosWrite.close();
			fos.close();

		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
	}

	/**
	 * Reads through getInputReader, so the statistics can come from a resource stream. Each of the
	 * first nNeurons[0] lines must hold exactly two numbers; further lines are ignored.
	 */
	public void readStandardFile() {
		BufferedReader fisRead;

		String line;
		String value;
		StringTokenizer st;
		int tokenCount;

		try {
			fisRead = getInputReader(standardFN);

			for (int dim = 0; dim < nNeurons[0]; dim++) {
				line = fisRead.readLine();
				line = (line == null) ? "" : line.trim(); // too few lines: mu and sigma not found
				st = new StringTokenizer(line, " ");
				tokenCount = st.countTokens();
				if (tokenCount != 2)
					throw new LCDException("CJNN: mu and sigma not found in line after " + dim
							+ " while reading " + standardFN);
				value = st.nextToken();
				mu[dim] = Double.parseDouble(value);
				value = st.nextToken();
				sigma[dim] = Double.parseDouble(value);
			}
			fisRead.close();
		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
	}

	/**
	 * Computes the mean and the sample deviation sqrt((sum of x^2 - sum of x * mu) / (n - 1)). For
	 * values 1, 2, 3: sum 6, sum of squares 14, mu 2, and (14 - 12) / 2 = 1, so sigma is 1. The
	 * statistics describe the data as it is at call time, so a second call sees values that are
	 * already standardized.
	 */
	public void standardizeTrainData(int dim) {

		double sum, sum2;
		sum = 0;
		sum2 = 0;
		for (int rec = 0; rec < trRecNum; rec++) {
			sum += trInData[rec][dim];
			sum2 += trInData[rec][dim] * trInData[rec][dim];
		}
		mu[dim] = sum / trRecNum;
		sigma[dim] = Math.sqrt((sum2 - sum * mu[dim]) / (trRecNum - 1.0));
		// With a single record, the numerator is x^2 - x*x = 0 and the divisor is 0, so sigma is
		// NaN; the negated test also catches NaN and sets sigma to 1.
		if (!(sigma[dim] > 0.0)) // a constant input is only centred
			sigma[dim] = 1.0;
		System.err.println(dim + "  " + mu[dim] + "  " + sigma[dim]);

		for (int rec = 0; rec < trRecNum; rec++) {
			trInData[rec][dim] = (trInData[rec][dim] - mu[dim]) / sigma[dim];
		}

		// Validation inputs are rescaled with the training mean and deviation so both sets share
		// one scale.
		if (validation) {
			for (int rec = 0; rec < vlRecNum; rec++) {
				vlInData[rec][dim] = (vlInData[rec][dim] - mu[dim]) / sigma[dim];
			}
		}
		// The file is rewritten after every column, so it always holds the current mu and sigma.
		updateStandardFile();
	}

	public void printTrainData() {
		for (int i = 0; i < trRecNum; i++) {
			for (int j = 0; j < nNeurons[0]; j++)
				System.out.print(" " + trInData[i][j]);
			for (int j = 0; j < nNeurons[nLayers]; j++)
				System.out.print(" " + trOutData[i][j]);
			System.out.println("");
		}
	}

	/**
	 * Same two-pass load as loadTRData, but without its own working-folder check; loadValidData
	 * makes that check.
	 */
	void loadVLData(String vlDataFileName) throws IOException {

		File file = new File(workingFolder, vlDataFileName);
		FileInputStream fis = new FileInputStream(file);
		BufferedReader fisRead = new BufferedReader(new InputStreamReader(fis, "ascii"));

		String line;
		int lCount = 0;
		while ((line = fisRead.readLine()) != null) {
			lCount++;
		}
		System.err.println(" Validation Data file.  Found records : " + lCount);

		vlInData = new double[lCount][nNeurons[0]];
		vlOutData = new double[lCount][nNeurons[nLayers]];
		fisRead.close();
		fis.close();

		vlRecNum = loadData(vlDataFileName, vlInData, vlOutData);
	}

	/**
	 * Each line must hold exactly nNeurons[0] + nNeurons[nLayers] space-separated numbers, inputs
	 * first; 4 inputs and 3 outputs need 7 tokens. The arrays must have a row for every line,
	 * which callers ensure by counting lines beforehand.
	 */
	int loadData(String fileName, double[][] in, double[][] out) throws IOException {
		File file = new File(workingFolder, fileName);
		FileInputStream fis = new FileInputStream(file);
		BufferedReader fisRead = new BufferedReader(new InputStreamReader(fis, "ascii"));

		String s;
		int recNum = 0;
		int i, o;
		StringTokenizer st;
		int nC;
		while ((s = fisRead.readLine()) != null) {
			s.trim();
			st = new StringTokenizer(s, " ");
			nC = st.countTokens();
			if (nC != nNeurons[0] + nNeurons[nLayers])
				throw new LCDException("CJNN: number of attributes not correct in file " + file + "\n");
			for (i = 0; i < nNeurons[0]; i++) {
				in[recNum][i] = Double.parseDouble(st.nextToken());
			}
			for (o = 0; o < nNeurons[nLayers]; o++) {
				out[recNum][o] = Double.parseDouble(st.nextToken());
			}
			recNum++;
		}
		fisRead.close();
		return recNum;
	}

	public void trainIncrement() {
		trainIncrement(1000);
	}

	// runs nEpochs passes through the training data, visiting the records
	// in random order. it outputs the errors to file errorFN and console.
	// final weights are in file weightsLastFN and the "best" are in
	// weightsMinFN
	//
	// if weightsLastFN exists, the best error is recovered from weightsMinFN
	// and training continues from the weights (and epoch) in weightsLastFN.
	//
	public void trainIncrement(int nEpochs) {
		double error, errorVl;
		double sum;
		int l, n, nn, i;
		double lastError;

		if (!trueWorkingFolder)
			throw new LCDException("CJNN: working folder not set");

		// On a fresh start lastError is 1.0, so weights.min is first written only once the error
		// falls below 1.0.
		lastError = 1.0;
		// The shuffle generator is seeded from the clock, so record order differs between runs
		// even with a fixed weight seed.
		Random rnd = new Random(System.currentTimeMillis() % 10000);

		int indx;
		int localEpoch;
		int[] seq = new int[trRecNum];
		localEpoch = 0;

		File lastWeights = new File(workingFolder, weightsLastFN);
		// Resume path: the best error is recomputed from weights.min on the data now loaded.
		// weights.last is read second, so its weights and epoch are the ones training continues
		// from.
		if (lastWeights.exists()) {
			File minWeights = new File(workingFolder, weightsMinFN);
			if (!minWeights.exists())
				throw new LCDException("CJNN: file " + weightsMinFN + " not found");
			
			readWeights(weightsMinFN);
			if (validation) {
				lastError = getErrorVL();
				System.err.println("*         lastError : " + lastError);
			} else {
				lastError = getError();
				System.err.println("*         lastError : " + lastError);
			}
			readWeights(weightsLastFN);
		}

		try {
			File file = new File(workingFolder, errorFN);
			// Opened in append mode, so resumed runs add to the same err.txt.
			FileOutputStream fos = new FileOutputStream(file, true);
			BufferedWriter fosWrite = new BufferedWriter(new OutputStreamWriter(fos, "ascii"));

			do {
				epoch++;
				localEpoch++;
				
				for (i = 0; i < trRecNum; i++)
					seq[i] = 0;

				for (i = 0; i < trRecNum; i++) {

					// pick a random record not yet used in this epoch
					indx = (int) Math.round((trRecNum - 1) * rnd.nextDouble());
					// Steps forward, wrapping to 0, to the next unused record; with trRecNum=4 and
					// record 3 used, a draw of 3 moves to 0. Each record is trained exactly once
					// per epoch.
					while (seq[indx] == 1)
						indx = (indx >= (trRecNum - 1)) ? 0 : indx + 1;
					seq[indx] = 1;

					layer[1].ff(trInData[indx]);
					for (l = 2; l <= nLayers; l++) {
						layer[l].ff(layer[l - 1].getOutput());
					}

					// The output error term is target minus output. It is passed with the values
					// feeding the output layer: the previous layer's outputs, or the raw record
					// when there is only one layer.
					for (n = 1; n <= nNeurons[nLayers]; n++) {
						sum = (trOutData[indx][n-1] - layer[nLayers].getOutput()[n-1]);
						layer[nLayers].getNeuron(n).bp(sum, nLayers > 1 ? layer[nLayers - 1].getOutput() : trInData[indx]);
					}

					// Hidden layers run from nLayers-1 down to 2. Each neuron's error is the sum
					// over the next layer of getDeltaTimesW(n), so the next layer's bp must
					// already have run.
					for (l = nLayers - 1; l > 1; l--) {
						for (n = 1; n <= nNeurons[l]; n++) {
							sum = 0.0;
							nn = 1;
							for (; nn <= nNeurons[l + 1]; nn++) {
								sum += layer[l + 1].getNeuron(nn).getDeltaTimesW(n);
							}
							layer[l].getNeuron(n).bp(sum, layer[l - 1].getOutput());
						}
					}

					// Layer 1 is handled apart because its inputs are the record itself. The
					// previous loop leaves l at 1, so layer[l + 1] is layer[2]; with one layer the
					// guard skips this loop.
					for (n = 1; nLayers > 1 && n <= nNeurons[1]; n++) {
						sum = 0.0;
						nn = 1;
						for (; nn <= nNeurons[2]; nn++) {
							sum += layer[l + 1].getNeuron(nn).getDeltaTimesW(n);
						}
						layer[1].getNeuron(n).bp(sum, trInData[indx]);
					}

					// Weights change only after every delta for this record is computed, so
					// backpropagation uses the weights from before the update; online training
					// applies eta only.
					for (l = 1; l <= nLayers; l++) {
						for (n = 1; n <= nNeurons[l]; n++) {
							layer[l].getNeuron(n).updateW(eta);
						}
					} 
				}

				error = getError();

				System.out.print(epoch + " " + error);
				fosWrite.write(epoch + " " + error);
				if (validation) {
					errorVl = getErrorVL();
					System.out.print(" " + errorVl);
					fosWrite.write(" " + errorVl);
					// With validation, the saved best weights follow validation error, otherwise
					// training error; the strict comparison keeps earlier weights on a tie.
					if (lastError > errorVl) {
						writeWeights(weightsMinFN);
						lastError = errorVl;
					}
				} else if (lastError > error) {
					writeWeights(weightsMinFN);
					lastError = error;
				}
				System.out.println("");
				fosWrite.write("\n");

				// Flushed every epoch so err.txt stays current while training runs.
				fosWrite.flush();

			} while (localEpoch < nEpochs);
			fosWrite.close();

		} catch (IOException x) {
			throw new LCDException("CJNN: IOException", x);
		}
		// weights.last is written after the epochs; its presence makes the next call resume.
		writeWeights(weightsLastFN);

	}

	/**
	 * Accumulates changes with bpBatch over all records and applies them once per epoch using eta,
	 * alpha and the record count. It runs epochs 0 through 1000 (1001 passes) and prints errors
	 * only to the console. The local epoch hides the field, so the stored epoch and the weight
	 * files are untouched.
	 */
	public void trainBatch() {
		double error, errorVl;
		double sum;
		int l, n, nn, i;
		int epoch;

		epoch = 0;
		while (true) {
			for (i = 0; i < trRecNum; i++) {
				layer[1].ff(trInData[i]);

				for (l = 2; l <= nLayers; l++) {
					layer[l].ff(layer[l - 1].getOutput());
				}

				for (n = 1; n <= nNeurons[nLayers]; n++) {
					sum = (trOutData[i][n-1] - layer[nLayers].getOutput()[n-1]);
					layer[nLayers].getNeuron(n).bpBatch(sum, nLayers > 1 ? layer[nLayers - 1].getOutput() : trInData[i]);
				}

				for (l = nLayers - 1; l > 1; l--) {
					for (n = 1; n <= nNeurons[l]; n++) {
						sum = 0.0;
						nn = 1;
						for (; nn <= nNeurons[l + 1]; nn++) {
							sum += layer[l + 1].getNeuron(nn).getDeltaTimesW(n);
						}
						layer[l].getNeuron(n).bpBatch(sum, layer[l - 1].getOutput());
					}
				}

				// As in trainIncrement, l is 1 here, so layer[l + 1] is layer[2].
				for (n = 1; nLayers > 1 && n <= nNeurons[1]; n++) {
					sum = 0.0;
					nn = 1;
					for (; nn <= nNeurons[2]; nn++) {
						sum += layer[l + 1].getNeuron(nn).getDeltaTimesW(n);
					}
					layer[1].getNeuron(n).bpBatch(sum, trInData[i]);
				}
			}

			for (l = 1; l <= nLayers; l++) {
				for (n = 1; n <= nNeurons[l]; n++) {
					layer[l].getNeuron(n).updateBatchW(eta, alpha, trRecNum);
				}
			}

			error = getError();

			System.out.print(epoch + " " + error);

			if (validation) {
				errorVl = getErrorVL();
				System.out.print(" " + errorVl);
			}
			System.out.println("");

			if (++epoch > 1000)
				break;
		}
	}

	/**
	 * Half the mean squared error: the squared differences over all records and outputs, divided
	 * by 2 times the record count. One record with targets [1, 0] and outputs [0.8, 0.1] gives
	 * (0.04 + 0.01) / 2 = 0.025. With no records the result is 0/0, which is NaN.
	 */
	public double getError() {
		double err;
		double x;
		double[] output;
		int n;

		err = 0;

		for (int i = 0; i < trRecNum; i++) {
			output = ffOut(trInData[i]);

			for (n = 1; n <= nNeurons[nLayers]; n++) {
				x = (trOutData[i][n - 1] - output[n - 1]);
				err += x * x;
			}
		}
		return err / (2.0 * (trRecNum));
	}

	/**
	 * Same measure as getError, over the validation records.
	 */
	public double getErrorVL() {
		double err;
		double x;
		double[] output;
		int n;

		err = 0;

		for (int i = 0; i < vlRecNum; i++) {
			output = ffOut(vlInData[i]);

			for (n = 1; n <= nNeurons[nLayers]; n++) {
				x = (vlOutData[i][n - 1] - output[n - 1]);
				err += x * x;
			}
		}
		return err / (2.0 * (vlRecNum));
	}

	/**
	 * Prints inputs with at most two decimals and targets rounded to whole numbers, one record per
	 * line.
	 */
	public void outTrData() {
		DecimalFormat form1 = new DecimalFormat("#.##");
		DecimalFormat form2 = new DecimalFormat("#");

		for (int i = 0; i < trRecNum; i++) {
			for (int j = 0; j < nNeurons[0]; j++)
				System.out.print(form1.format(trInData[i][j]) + " ");
			for (int j = 0; j < nNeurons[nLayers]; j++)
				System.out.print(form2.format(trOutData[i][j]) + " ");
			System.out.println("");
		}
	}

	public void outVlData() {
		DecimalFormat form1 = new DecimalFormat("#.##");
		DecimalFormat form2 = new DecimalFormat("#");

		for (int i = 0; i < vlRecNum; i++) {
			for (int j = 0; j < nNeurons[0]; j++)
				System.out.print(form1.format(vlInData[i][j]) + " ");
			for (int j = 0; j < nNeurons[nLayers]; j++)
				System.out.print(form2.format(vlOutData[i][j]) + " ");
			System.out.println("");
		}
	}

	/**
	 * Prints each neuron's getAct value from the last forward pass in scientific notation, layer
	 * by layer, with no final newline.
	 */
	public void outAct() {
		DecimalFormat form1 = new DecimalFormat("0.###E0");

		for (int i = 1; i <= nLayers; i++) {
			for (int j = 1; j <= nNeurons[i]; j++) {
				System.out.print(form1.format(layer[i].getNeuron(j).getAct()) + " ");
			}
		}
	}
}
