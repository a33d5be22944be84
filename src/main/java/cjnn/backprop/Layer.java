/*
 * One layer of neurons: feeds inputs forward, then exposes its outputs and neurons.
 */
package cjnn.backprop;

public interface Layer {
	public Neuron getNeuron(int nn);
	public void ff(double[] in);
	public double[] getOutput();
}
