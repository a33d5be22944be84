/*
 * One weighted neuron: ff computes its output from inputs, bp or bpBatch derives error terms, and
 * updateW or updateBatchW applies them to the weights.
 */
package cjnn.backprop;

import java.util.Random;

public interface Neuron {

  double ff(double[] inVec);

  void bpBatch(double sum, double[] inVec);

  void bp(double sum, double[] inVec);

  void setWeights(double[] w);

  double getW(int nd);

  double[] getW();

  void ranWeights(Random rnd, double wRangeHi, double wRangeLo);

  double getDeltaTimesW(int n);

  void updateBatchW(double eta, double alpha, int rTot);

  void updateW(double eta);

  int getNDent();

  double getAct();

}
