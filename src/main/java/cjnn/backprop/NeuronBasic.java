package cjnn.backprop;

import java.util.Random;

/**
 * <p>Title: CJNN a basic feed forward, fully connected ANN</p>
 * <p>Description: Forms the basic neuron class.</p>
 */
public class NeuronBasic implements Neuron {

	private double beta; // controls steepness of the sigmoid
	private int nDent; // number of dendrites (inputs)
	private double[] W; // nDent+1 weights
	private double[] deltaTimesW; // deltaTimesW[n] used to pass deltas to the previous layer
	private double output; // local output (conventional non-pulsed AF)
	private double act; // local activation
	private double[] dW; // weight change for most recent update
	private double[] mdEdW; // minus dEdW, sum over pattern for batch
	private double del;   //delta of the most recent back propagation

	NeuronBasic(int nDent, double beta) {
		this.beta = beta;
		this.nDent = nDent;
		W = new double[nDent + 1];
		deltaTimesW = new double[nDent + 1];
		mdEdW = new double[nDent + 1];
		dW = new double[nDent + 1];
	}

	/** feed forwards inputs returning the conventional output in (0, 1).
	 *
	 * @param inVec input values.
	 */
	public double ff(double[] inVec) {
		// W[0] is a threshold subtracted from the sum. Inputs are zero-based and weights
		// one-based, so inVec needs at least nDent entries.
		act = -W[0];
		for (int nd = 1; nd <= nDent; nd++) {
			act += (inVec[nd - 1] * W[nd]);
		}
		output = actFunc();
		return output;
	}

	/** Activation function
	 *
	 * f(x) = 1/(1 + e^(-2 &beta; x))
	 */
	private double actFunc() {
		// With beta 0.5 this is the logistic function. An act of 0 gives 0.5 for any beta.
		return 1.0 / (1.0 + Math.exp(-2 * beta * act));
	}

	/** Derivative of Activation Function written in terms of the output.
	 */
	private double actFuncPrime() {
		// This reads the output stored by the last ff, so ff must run on the same pattern before
		// bp. With output 0.5 and beta 1 it gives 0.5.
		return 2 * beta * output * (1 - output); // actFunc Prime in terms of output
	}

	/** Calculates del and minus dEdW for a single pattern.
	 *
	 * @param sum weight backpropagated deltas.
	 */
	public void bp(double sum, double[] inVec) {
		// This overwrites mdEdW with this pattern's gradient. deltaTimesW is filled only for
		// indices 1..nDent, which are the values passed back.
		del = sum * actFuncPrime();
		mdEdW[0] = -del;
		for (int nd = 1; nd <= nDent; nd++) {
			mdEdW[nd] = del * inVec[nd - 1];
			deltaTimesW[nd] = del * W[nd];
		}
	}

	public void bpBatch(double sum, double[] inVec) {
		del = sum * actFuncPrime();
		// This adds to the running sum, which only updateBatchW resets.
		mdEdW[0] += -del;
		for (int nd = 1; nd <= nDent; nd++) {
			mdEdW[nd] += del * inVec[nd - 1];
			deltaTimesW[nd] = del * W[nd];
		}
	}

	/** Updates weights from back propagated deltas for previous incremental learning.
	 */
	public void updateW(double eta) {
		for (int nd = 0; nd <= nDent; nd++) {
			// This is a plain gradient step with no momentum. dW is stored, so a following
			// updateBatchW uses it as its momentum term.
			dW[nd] = eta * mdEdW[nd];
			W[nd] += dW[nd];
		}
	}

	public void updateBatchW(double eta, double alpha, int recNum) {
		for (int nd = 0; nd <= nDent; nd++) {
			// The summed gradient is averaged over recNum patterns, and alpha times the previous
			// step is added. recNum must be nonzero.
			dW[nd] = (eta * mdEdW[nd]) / recNum + alpha * dW[nd];
			W[nd] += dW[nd];
			mdEdW[nd] = 0.0;
		}
	}
	public void ranWeights(Random rnd,double wRangeHi,double wRangeLo) {
		for (int d=0; d<=nDent; d++) {
			W[d]=(wRangeHi-wRangeLo)*rnd.nextDouble()+wRangeLo;
		}
	}

	public void setWeights(double[] w) {
		// This keeps the caller's array rather than a copy, so it must have nDent+1 entries.
		W = w;
	}

	public double getW(int nd) {
		return W[nd];
	}

	public double[] getW() {
		return W;
	}

	public double getDel() {
		return del;
	}

	public double getDeltaTimesW(int n) {
		return deltaTimesW[n];
	}

	public int getNDent () {
		return nDent;
	}

	public double getAct() {
		// ff stores act with W[0] subtracted; adding it back gives the bare weighted input sum.
		return act+W[0];
	}
}
