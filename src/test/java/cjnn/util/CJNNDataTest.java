/*
 * Tests CJNNData on text files in a temporary folder: reading records, rescaling inputs with mean
 * and sigma, and writing those parameters for another instance to reuse. The second test checks
 * that a short record ends in LCDException naming its line.
 */
package cjnn.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CJNNDataTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String name, String text) throws IOException {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), text.getBytes("ascii"));
    return file;
  }

  @Test
  public void readsRescalesAndRereadsTheRescaleParameters() throws IOException {
    // Lines starting with # and blank lines are skipped, which leaves two records.
    File data = write("d.dat", "# two records\n0 0 0\n\n# x y target\n2 4 1\n\n");
    // Each record holds two inputs and one output.
    CJNNData d = new CJNNData(2, 1);
    d.readData(data);
    assertEquals(2, d.getInputData().length);
    assertArrayEquals(new double[] {2, 4}, d.getInputData()[1], 0);
    assertEquals(1, d.getOutputData()[1][0], 0);

    d.calculateMuSigma();
    d.rescaleData(d.getRescaleFlag());
    // The columns (0, 2) and (0, 4) have means 1 and 2 and sigmas sqrt 2 and 2 sqrt 2, so the
    // first record becomes -1/sqrt 2 in both.
    double z = -1 / Math.sqrt(2);
    assertArrayEquals(new double[] {z, z}, d.getInputData()[0], 1e-12);

    File parameters = new File(tmp.getRoot(), "d.rescale");
    d.writeRescaleParameters(parameters);
    CJNNData e = new CJNNData(2, 1);
    e.readData(data);
    e.readRescaleParameters(parameters);
    // The false flag leaves the second input at its raw value 0.
    e.rescaleData(new boolean[] {true, false});
    assertArrayEquals(new double[] {z, 0}, e.getInputData()[0], 1e-12);
  }

  @Test
  public void wrongDataEndsInLCDException() throws IOException {
    CJNNData d = new CJNNData(2, 1);
    // The second record has two values where three are expected.
    File bad = write("bad.dat", "0 0 0\n1 1\n");
    LCDException x = assertThrows(LCDException.class, () -> d.readData(bad));
    assertTrue(x.getMessage().contains("unexpected number of attributes in line 2"));
    assertThrows(LCDException.class, () -> d.calculateMuSigma(2));
  }
}
