package cjnn.backprop;

/**
 * <p>Title: CJNN a neural network library </p>
 * <p>Description: Fully connected artificial neural network used by network </p>
 */
public class LayerBasic implements Layer {

  private int nN;
  public Neuron neuron[];
  double output[];

  /* nD is the number of dendrites, not counting dendrite number zero.
   * nN is the number of neurons in the layer
   */
  LayerBasic(int nN,int nD,double beta) {
    this.nN=nN;
    // Slot 0 stays null so neurons run 1..nN. This matches the neuron's weights, where index 0 is
    // the threshold.
    neuron = new NeuronBasic[nN+1];
    neuron[0]=null;
    for (int nn=1; nn<=nN; nn++) {
        neuron[nn]= new NeuronBasic(nD,beta);
    }
    // The output array is zero-based: neuron n writes output[n-1]. The same array is returned by
    // getOutput and overwritten on every ff call.
    output=new double[nN];
  }
  
  public double[] getOutput() {
	  return output;
  }
  /** calculates feed forward output from layer, stored one entry per neuron.
   *
   * @param in double[] with one entry per input dendrite.
   */
  public void ff(double[] in) {
      for (int n=1; n<=nN; n++) {
          output[n-1]=neuron[n].ff(in);
      }
  }
  
  public Neuron getNeuron(int nn) {
	  return neuron[nn];
  }
}
