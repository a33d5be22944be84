/*
 * Holds records of input values and target outputs read from a text file, and standardizes input
 * columns. readData must run first: it counts records to size inData and outData, then loadData
 * fills them. calculateMuSigma fills mu and sigma for a column and flags it. rescaleData then
 * applies (x - mu) / sigma in place. writeRescaleParameters and readRescaleParameters save and
 * restore mu and sigma so the same scaling can be reused.
 */
package cjnn.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

/* This class reads, writes, and rescales data for use in neural networks.
 *
 */
public class CJNNData {

  private int nInput;     // number of inputs
  private int nOutput;    // number of outputs
  /**
   * Set by the counting pass of readData; it sizes both data arrays and divides the column sums.
   */
  private int nRecords;    // number of records
  private double[][] inData;  // input Data files, number of records by number of inputs
  private double[][] outData; //Output data, number of records by number of outputs
  private double[] mu;      // mean of each attribute, independently calculated
  private double[] sigma;   // standard deviation of each attribute
  /**
   * Set by calculateMuSigma; readRescaleParameters leaves it unchanged.
   */
  private boolean[] rescaleFlag; //flags if rescaling done.

  /** Rudimentary constructor for network data for inputting, outputting, rescaling
   *
   *@param nInput number of input values to each pattern;
   *@param nOutput number of output result values;
   */
  public CJNNData(int nInput,int nOutput) {
    this.nInput=nInput;
    this.nOutput=nOutput;
    mu=new double[nInput];
    sigma=new double[nInput];
    rescaleFlag=new boolean[nInput];
    // Mu 0 and sigma 1 make rescaling a column without computed statistics leave its values
    // unchanged.
    for (int i=0; i<nInput; i++) {
      mu[i]=0.0;
      sigma[i]=1.0;
      rescaleFlag[i]=false;
    }
  }

  /** Initial reading of the file determines number of records, then the data is loaded.

  @param file data file.
  */
  public void readData(File file) {
    try {
      FileInputStream fis=new FileInputStream(file);
      BufferedReader fisRead=new BufferedReader(new InputStreamReader(fis, "ascii"));
      String line;
      int lCount=0;
      while ((line=fisRead.readLine())!=null) {
        line=line.trim();
        // The test runs on the trimmed line, so '#' after leading spaces is also a comment;
        // loadData skips by the same rule, so both passes count alike.
        if (line.length()==0 || line.charAt(0)=='#') {   //blank line or line commented out
        } else {
          lCount++;  //count of records
        }
      }
      nRecords=lCount;
      inData=new double[lCount][nInput];
      outData=new double[lCount][nOutput];
      fisRead.close();
      fis.close();
    } catch (IOException x) {
      throw new LCDException("CJNNData: IOException on file: "+file.toString()+"",x);
    }
    // This local shadows the field; a lower count means the second pass found fewer records than
    // the first counted.
    int nRecords=loadData(file);
    if (nRecords<this.nRecords) {
      throw new LCDException("CJNNData: not all records read in file "+file.toString()+"\n");
    }
  }

  private int loadData(File file) {
    int nLine,recNum;
    recNum=0;
    try {
      FileInputStream fis=new FileInputStream(file);
      BufferedReader fisRead=new BufferedReader(new InputStreamReader(fis, "ascii"));
      int nC;   //line token counter;
      StringTokenizer st;
      String s;
      nLine=0;
        // Example: with nInput 2 and nOutput 1, the line "1.5 2 0" gives input row {1.5, 2} and
        // output row {0}; any other token count is rejected.
        int expectedNAttributes=nInput+nOutput;
      while ((s=fisRead.readLine())!=null) {
        // Counts blank and comment lines too, so error messages give the 1-based line in the file.
        nLine++;
        s=s.trim();
        int i,o;
        if (s.length()==0 || s.charAt(0)=='#') {  //blank line or line commented out
        } else {
          if (recNum<nRecords) {
            // Only the space character separates tokens, so a tab stays inside a token.
            st=new StringTokenizer(s," ");
            nC=st.countTokens();
            if (nC!=expectedNAttributes) {
              throw new LCDException("CJNNData: unexpected number of attributes in line "+nLine+" in file "+file.toString()+"\n");
            }
            for (i=0; i<nInput; i++) {
              // A non-numeric token throws NumberFormatException from parseDouble, not
              // LCDException; the NaN check catches a literal NaN token.
              inData[recNum][i]=Double.parseDouble(st.nextToken());
              if (Double.isNaN(inData[recNum][i])) {
                throw new LCDException("CJNNData: not-a-number found in line "+nLine+" in file "+file.toString()+"\n");
              }
            }
            for (o=0; o<nOutput; o++) {
              outData[recNum][o]=Double.parseDouble(st.nextToken());
              if (Double.isNaN(outData[recNum][o])) {
                throw new LCDException("CJNNData: not-a-number found in line "+nLine+" in file "+file.toString()+"\n");
              }
            }
            recNum++;
          } else
            throw new LCDException("CJNNData: reading records beyond capacity in file "+file.toString()+"\n");
        }
      }
      fisRead.close();
      return recNum;
    } catch (IOException x) {
      throw new LCDException("CJNN: Problem with file: "+file.toString()+"",x);
    }
  }

  public double[][] getInputData() {
    return inData;
  }
  public double[][] getOutputData() {
    return outData;
  }

  public void calculateMuSigma(int col) {
    if (col>=nInput) {
      throw new LCDException("CJNNData: column index "+col+" too high in input data.\n");
    }
    double sum=0.;
    double sum2=0.;
    for (int rec=0; rec<nRecords; rec++) {
      sum+=inData[rec][col];
      sum2+=inData[rec][col]*inData[rec][col];
    }
    mu[col]=sum/nRecords;
    // Sample deviation, since sum2 - sum*mu is the sum of squares minus n times mu squared.
    // Example: values 1, 2, 3 give sum 6, sum2 14, mu 2, (14 - 12) / 2 = 1, sigma 1.
    sigma[col]=Math.sqrt((sum2-sum*mu[col])/(nRecords-1.));
    // The negated test also catches NaN, which a single record yields as 0/0.
    if (!(sigma[col]>0.)) {  //a constant column is only centred
      sigma[col]=1.;
    }
    System.err.println(col+"  "+mu[col]+"  "+sigma[col]);
    rescaleFlag[col]=true;
  }

  public void calculateMuSigma() {
    for (int i=0; i<nInput; i++) {
      calculateMuSigma(i);
    }
  }

  /**
   * Returns the internal array itself, so caller changes alter the flags; it is the natural
   * argument for rescaleData(boolean[]).
   */
  public boolean[] getRescaleFlag() {
    return rescaleFlag;
  }
  /**
   * The array needs at least nInput entries; unflagged columns keep raw values.
   */
  public void rescaleData(boolean[] rescaleFlag) {
    for (int i=0; i<nInput; i++) {
      if (rescaleFlag[i])
        rescaleData(i);
    }
  }
  /**
   * Reads no flag, so a second call rescales the column again. Example: mu 2, sigma 1 turns 3 into
   * 1.
   */
  public void rescaleData(int col) {
    for (int i=0; i<nRecords; i++) {
      inData[i][col]=(inData[i][col]-mu[col])/sigma[col];
    }
  }

  public void writeRescaleParameters(File file) {
    try {
      FileOutputStream fos=new FileOutputStream(file);
      BufferedWriter fosWrite=new BufferedWriter(new OutputStreamWriter(fos, "ascii"));

      for (int col=0; col<nInput; col++) {
        // Mean and deviation joined by two spaces, which readRescaleParameters parses back as two
        // tokens.
        fosWrite.write(mu[col]+"  "+sigma[col]+"\n");
      }
      fosWrite.flush();
      fosWrite.close();
      fos.close();
    } catch (IOException x) {
      throw new LCDException("CJNN: Problem with file: "+file.toString()+"",x);
    }
  }
  public void readRescaleParameters(File file) {
    try {
      FileInputStream fis=new FileInputStream(file);
      BufferedReader fisRead=new BufferedReader(new InputStreamReader(fis, "ascii"));
      String line;
      String value;
      // Reads nInput lines in column order; later lines are ignored.
      for (int col=0; col<nInput; col++) {
        line=fisRead.readLine();
        line=(line==null) ? "" : line.trim();  //too few lines: mu and sigma not found
        StringTokenizer st=new StringTokenizer(line," ");
        int tokenCount=st.countTokens();
        if (tokenCount!=2) {
          // The reported index is the 0-based column.
          throw new LCDException("CJNNData: mu and sigma not found in line after "+col+" while reading "
              + file.toString()+"");
        }
        value=st.nextToken();
        mu[col]=Double.parseDouble(value);
        if (Double.isNaN(mu[col])) {
          throw new LCDException("CJNNData: not-a-number found in line "+col+" in file "+file.toString()+"\n");
        }
        value=st.nextToken();
        sigma[col]=Double.parseDouble(value);
        if (Double.isNaN(sigma[col])) {
          throw new LCDException("CJNNData: not-a-number found in line "+col+" in file "+file.toString()+"\n");
        }
      }
      fisRead.close();
    } catch (IOException x) {
      throw new LCDException("CJNNData: IOException in "+file.toString()+"",x);
    }
  }

}
