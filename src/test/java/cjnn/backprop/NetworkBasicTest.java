/*
 * Tests NetworkBasic against files in a JUnit temporary folder, which is new for each test.
 * Networks are built either in code by the net helper or from .net, .learning and weights files.
 * What the network prints on System.out is captured by out and compared with the files it writes,
 * such as err.txt, weights.last and data.standard. Failures are checked by looking for a fragment
 * of the LCDException message.
 */
package cjnn.backprop;

import static org.junit.Assert.*;

import cjnn.util.LCDException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkBasicTest {

	/**
	 * Lets lambdas and method references that throw checked exceptions be passed to out and fails.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * Four records, each with two inputs followed by the target.
	 */
	static final String XOR = "0 0 0\n0 1 1\n1 0 1\n1 1 0\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String name, String text) throws IOException {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("ascii"));
	}

	private List<String> read(String name) throws IOException {
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath());
	}

	// a network in the temporary folder, configured in code with seeded random weights
	private NetworkBasic net(int... nNeurons) {
		NetworkBasic net = new NetworkBasic();
		net.setWorkingFolder(tmp.getRoot().getPath());
		// The layer count excludes the input layer, so net(2, 3, 1) has two layers; the 1.0 is the
		// beta that a later test reads back with getBeta.
		net.configureNetwork(nNeurons.length - 1, nNeurons, 1.0);
		// The fixed seed makes every helper-built network start with the same weights; 0.5 bounds
		// them, as the second test checks.
		net.ranWeights(7, 0.5);
		return net;
	}

	// what the job prints on System.out, one entry a line
	private static String[] out(Job job) throws Exception {
		// System.out is restored in finally so that a failing job cannot leave later output going
		// into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		// split drops trailing empty strings, so the array length equals the number of printed
		// lines.
		return buffer.toString().split("\n");
	}

	private static double error(String line) {
		// Progress lines start with the epoch number, and the training error is the second field.
		return Double.parseDouble(line.split(" ")[1]);
	}

	private static void fails(String message, Job job) {
		// The exception text is the assertion message, so a mismatch shows what was actually
		// thrown.
		LCDException x = assertThrows(LCDException.class, job::run);
		assertTrue(x.getMessage(), x.getMessage().contains(message));
	}

	@Test
	public void trainIncrementProgramTrainsTheExampleAndResumes() throws Exception {
		// Copies from the example folder, resolved against the working directory of the test run.
		for (String name : new String[] { "network.net", "load.learning", "xor.dat" })
			Files.copy(Paths.get("example", name), new File(tmp.getRoot(), name).toPath());
		String[] args = { tmp.getRoot().getPath() };

		String[] lines = out(() -> TrainIncrement.main(args));
		// One printed line per epoch; the error after epoch 1000 must be below a tenth of the
		// error after epoch 1.
		assertEquals(1000, lines.length);
		assertTrue(lines[0].startsWith("1 "));
		assertTrue(error(lines[999]) < error(lines[0]) / 10);
		assertEquals(1000, read("err.txt").size());
		assertEquals("epoch : 1000", read("weights.last").get(0));
		assertTrue(new File(tmp.getRoot(), "weights.min").exists());

		// The second run resumes from weights.last, so epochs continue at 1001 and err.txt is
		// appended: its 2000th line equals the last line printed.
		lines = out(() -> TrainIncrement.main(args));
		assertTrue(lines[0].startsWith("1001 "));
		assertEquals(lines[999], read("err.txt").get(1999));
	}

	@Test
	public void netFileAndWeightsWrittenInCodeReadBackToTheSameNetwork() throws Exception {
		NetworkBasic a = net(2, 3, 1);
		// After this change, b can only match a if it really reads weights.min and does not just
		// reseed.
		a.getLayer(2).getNeuron(1).getW()[0] = 0.9; // not what rSeed gives
		a.writeNetConfigFile("a.net"); // commented, with wFile=weights.min
		a.writeWeights("weights.min");
		double[] in = { 0.3, -0.7 };

		NetworkBasic b = new NetworkBasic();
		b.setWorkingFolder(tmp.getRoot().getPath());
		b.configureNetwork("a.net");
		assertEquals(2, b.getNLayers());
		assertArrayEquals(new int[] { 2, 3, 1 }, b.getNNeurons());
		assertEquals(1.0, b.getBeta(), 0);
		assertArrayEquals(a.ffOut(in), b.ffOut(in), 0);

		// Seed 8 must give other outputs, while every hidden weight stays within the 0.5 bound.
		b.ranWeights(8, 0.5);
		assertNotEquals(a.ffOut(in)[0], b.ffOut(in)[0], 1e-9);
		// Neurons are numbered from 1.
		for (int n = 1; n <= 3; n++)
			for (double w : b.getLayer(1).getNeuron(n).getW())
				assertTrue(Math.abs(w) <= 0.5);
	}

	@Test
	public void learningFileWithValidationDataTrainsOnStandardizedData() throws Exception {
		write("xor.dat", XOR);
		write("vl.dat", XOR);
		NetworkBasic a = net(2, 3, 1);
		a.setLearningParameters(0.5, 0.5);
		a.loadTrainData("xor.dat");
		a.loadValidData("vl.dat");
		a.writeLearningParamFile("x.learning");

		NetworkBasic b = net(2, 3, 1);
		b.loadLearningParameters("x.learning");
		// Both files hold the same records, so the printed training and validation data must
		// match.
		assertArrayEquals(out(b::outTrData), out(b::outVlData));
		b.standardizeTrainData(); // the validation data is rescaled too
		String[] lines = out(() -> b.trainIncrement(20));
		// Fields are the epoch, the training error and the validation error.
		String[] last = lines[19].split(" ");
		assertEquals("20", last[0]);
		assertEquals(last[1], last[2]); // same data, same error
		assertEquals(lines[19], read("err.txt").get(19));
	}

	@Test
	public void standardizationIsWrittenReadAndAppliedToNewInput() throws Exception {
		write("xor.dat", XOR);
		NetworkBasic a = net(2, 3, 1);
		a.loadTrainData("xor.dat");
		assertEquals("0 1 1 ", out(a::outTrData)[1]);
		a.standardizeTrainData();
		// Each input column holds 0, 0, 1, 1, so the mean is 0.5; the squared deviations add up to
		// 1, and 1/3 shows the variance divides by n-1.
		double sigma = Math.sqrt(1 / 3.0);
		// The first line of data.standard holds the mean and sigma, separated by two spaces.
		String[] standard = read("data.standard").get(0).split("  ");
		assertEquals(0.5, Double.parseDouble(standard[0]), 1e-12);
		assertEquals(sigma, Double.parseDouble(standard[1]), 1e-12);
		// The first input of the first record becomes (0 - 0.5) / sigma.
		assertEquals(-0.5 / sigma, Double.parseDouble(out(a::printTrainData)[0].trim().split(" ")[0]), 1e-12);

		NetworkBasic b = net(2, 3, 1);
		// b reads the data.standard that a wrote in the same folder.
		b.readStandardFile();
		// Input (1, 0) standardizes to (0.5/sigma, -0.5/sigma) because both columns share mean and
		// sigma; the result is copied before the next ffOut call.
		double[] standardized = b.ffOut(new double[] { 0.5 / sigma, -0.5 / sigma }).clone();
		assertArrayEquals(standardized, b.ffOutStandard(new double[] { 1, 0 }), 1e-12);
	}

	@Test
	public void ffOutClassGivesTheLargestOutputAndOutActEveryNeuron() throws Exception {
		NetworkBasic net = net(1, 2);
		// Only the second weight differs, so neuron 2 wins for positive input and neuron 1 for
		// negative; class numbers start at 1.
		net.getLayer(1).getNeuron(1).setWeights(new double[] { 0, -1 });
		net.getLayer(1).getNeuron(2).setWeights(new double[] { 0, 1 });
		assertEquals(2, net.ffOutClass(new double[] { 1 }));
		assertEquals(1, net.ffOutClass(new double[] { -1 }));

		NetworkBasic big = net(2, 3, 2);
		big.ffOut(new double[] { 1, 0 });
		assertEquals(5, out(big::outAct)[0].trim().split(" ").length);
	}

	@Test
	public void trainBatchLowersTheErrorAndBothTrainingsRunWithoutAHiddenLayer() throws Exception {
		write("xor.dat", XOR);
		NetworkBasic net = net(2, 3, 1);
		net.setLearningParameters(0.5, 0.9);
		net.loadTrainData("xor.dat");
		double before = net.getError();
		String[] lines = out(net::trainBatch);
		// trainBatch prints 1001 lines, and the last one carries the error the network has
		// afterwards.
		assertEquals(1001, lines.length);
		assertEquals(net.getError(), error(lines[1000]), 0);
		assertTrue(net.getError() < before / 2);

		write("or.dat", "0 0 0\n0 1 1\n1 0 1\n1 1 1\n");
		// The first pass trains incrementally, the second in batch.
		for (int batch = 0; batch < 2; batch++) {
			NetworkBasic single = net(2, 1); // the output layer takes the inputs
			single.setLearningParameters(0.5, 0.9);
			single.loadTrainData("or.dat");
			before = single.getError();
			// OR is linearly separable, so a network without a hidden layer can halve its error.
			out(batch == 1 ? single::trainBatch : () -> single.trainIncrement(200));
			assertTrue(single.getError() < before / 2);
		}
	}

	@Test
	public void resourceStreamReadsNetworkWeightsAndStandardFromTheClasspath() {
		NetworkBasic net = new NetworkBasic();
		// With a resource stream set, the no-argument configureNetwork and readStandardFile read
		// from res/ on the classpath.
		net.setResourceStream("res/");
		net.configureNetwork();
		net.readStandardFile();
		// inputs at the mean give hidden outputs 0.5 and 0.5, so the output is f(1)
		assertEquals(1 / (1 + Math.exp(-1)), net.ffOutStandard(new double[] { 1, 1 })[0], 1e-12);
	}

	@Test
	public void errorsEndInLCDException() throws Exception {
		String root = tmp.getRoot().getPath();
		// Fragments are matched with contains, so they must appear in the message exactly as
		// written.
		fails("working folder/ resource stream not set", () -> new NetworkBasic().configureNetwork());
		fails("working folder not set", () -> new NetworkBasic().loadLearningParameters());
		fails("not found", () -> new NetworkBasic().setWorkingFolder(root + "/none"));

		NetworkBasic net = new NetworkBasic();
		net.setWorkingFolder(root);
		// Two layers need three nNeurons entries, but only two are given; many.net gives three
		// entries for one layer.
		write("few.net", "nLayers=2\nnNeurons=2\nnNeurons=3\n");
		fails("doesnot match nLayers", () -> net.configureNetwork("few.net"));
		write("many.net", "nLayers=1\nnNeurons=2\nnNeurons=3\nnNeurons=1\n");
		fails("donot match", () -> net.configureNetwork("many.net"));

		NetworkBasic xor = net(2, 3, 1);
		write("bad.dat", "0 0\n");
		fails("number of attributes not correct", () -> xor.loadTrainData("bad.dat"));
		// Each neuron fed by two inputs expects three weights, one more than the number of inputs,
		// but only two are given.
		write("bad.weights", "epoch : 0\nlayer : 1\nneuron : 1\n0 1\n");
		fails("3 weights expected", () -> xor.readWeights("bad.weights"));
		write("bad.learning", "eta=0.1\n");
		fails("training data filename not set", () -> xor.loadLearningParameters("bad.learning"));

		write("xor.dat", XOR);
		xor.loadTrainData("xor.dat");
		// With an empty weights.last and no weights.min, trainIncrement fails while looking for
		// weights.min.
		write("weights.last", "");
		fails("weights.min not found", () -> xor.trainIncrement(1));
	}
}
