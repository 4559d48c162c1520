/*
 * Predicts an output by local linear regression. The nearest samples are weighted by 1/(squared
 * distance + 1e-8), and a weighted least-squares plane with an intercept is fitted by Gauss-Jordan
 * elimination. That plane is then evaluated at the query. evaluate sorts the stored list in place
 * and keeps only the 100 samples nearest that query.
 */
package ObroVia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class InverseDistancePredictor implements VectorFunction {

  /**
   * Starting at 2, the third and fourth samples raise it to 3 and 4; the fifth leaves it at 4.
   */
  private int neighborCount;
  private List<Sample> samples = new ArrayList<>();

  private static double squaredDistance(Sample a, double[] b) {

    double sum = 0;
    for (int i = 0; i < a.input.length; i++) {
      double d = (a.input[i] - b[i]);
      sum += d * d;
    }

    return sum;
  }

  public InverseDistancePredictor(int neighborCount) {
    this.neighborCount = neighborCount;
  }

  public int addSample(double[] input, double output) {
    samples.add(new Sample(input, output));
    if (samples.size() > this.neighborCount && samples.size() <= 4) {
      this.neighborCount = samples.size();
    }
    return samples.size();
  }

  /**
   * A sample exactly at the query weighs 1e8, one at squared distance 1 about 1; epsilon keeps the
   * weight finite at 0.
   */
  private static double kernelWeight(double dist2) {
    final double epsilon = 1e-8;
    return 1.0 / (dist2 + epsilon);
  }

  /**
   * Each row of X holds n inputs then 1.0; the result holds n slopes then the intercept.
   */
  private static double[] solveWeighted(double[][] X, double[] y, int n, double[] weights)
      throws Exception {
// Build ATA = sum_i w_i * (a_i a_i^T), AB = sum_i w_i * (y_ia_i)
// a_i = (x_i0, ..., x_i{n-1}, 1.0)
    int d = n + 1;
    double[][] ATA = new double[d][d];
    double[] AB = new double[d];

    for (int i = 0; i < X.length; i++) {
      double[] a = X[i];
      double wi = weights[i];

// accumulate the full symmetric matrix
      for (int r = 0; r < d; r++)
        for (int c = 0; c < d; c++)
          ATA[r][c] += wi * a[r] * a[c];

      for (int r = 0; r < d; r++)
        AB[r] += wi * a[r] * y[i];
    }

// Ridge for stability
    double lambda = 1e-8;
    for (int i = 0; i < n + 1; i++)
      ATA[i][i] += lambda;

    return solveLinearSystem(ATA, AB, d);
  }

// General Gaussian elimination for AX=B
  private static double[] solveLinearSystem(double[][] A, double[] B, int d) throws Exception {
// copy into augmented [A|B]
    double[][] M = new double[d][];
    // Works on an augmented copy, so A and B stay unchanged.
    for (int r = 0; r < d; r++) {
      M[r] = new double[d + 1];
    }
    for (int r = 0; r < d; r++) {
      System.arraycopy(A[r], 0, M[r], 0, d);
      M[r][d] = B[r];
    }

    // Each column is pivoted, scaled to 1 and cleared from every other row, leaving the solution
    // in the last column.
    for (int col = 0; col < d; col++) {
// partial pivot
      int pivot = col;
      for (int row = col + 1; row < d; row++) {
        if (Math.abs(M[row][col]) > Math.abs(M[pivot][col])) {
          pivot = row;
        }
      }

      {
        double[] temp = M[col];
        M[col] = M[pivot];
        M[pivot] = temp;
      }

      double pivotVal = M[col][col];
      // Even the largest remaining entry in the column is below 1e-12, so no pivot is usable.
      if (Math.abs(pivotVal) < 1e-12) {
        throw ErrorFactory.create(new ErrorMessageBuilder("Singular optimization matrix."));
      }

// normalize pivot row
      for (int j = col; j < d + 1; j++) {
        M[col][j] /= pivotVal;
      }

// eliminate
      for (int row = 0; row < d; row++) {
        if (row != col) {
          double factor = M[row][col];
          for (int j = col; j < d + 1; j++) {
            M[row][j] -= factor * M[col][j];
          }
        }
      }
    }

    double[] sln = new double[d];
    for (int i = 0; i < d; i++) {
      sln[i] = M[i][d];
    }
    return sln;
  }

  @Override
  public double evaluate(double[] input) throws Exception {
    // Exactly neighborCount rows are filled below, so fewer samples cannot be used.
    if (samples.size() < this.neighborCount) {
      throw ErrorFactory.create(new ErrorMessageBuilder("Insufficient optimization data."));
    }

    List<Sample> s = samples;
    s.sort(new DistanceComparator(input));
    // The list is now ordered by distance to this input; samples past the 100th are dropped for
    // good.
    if (s.size() > 100) {
      this.samples = new ArrayList<>(s.subList(0, 100));
      s = this.samples;
    }
    if (s.size() > this.neighborCount) {
      s = new ArrayList<>(s.subList(0, this.neighborCount));
    }

    int inputCount = input.length;
    double[][] X = new double[this.neighborCount][];
    for (int i = 0; i < this.neighborCount; i++) {
      X[i] = new double[inputCount + 1];
    }
    double[] B = new double[this.neighborCount];
    double[] weights = new double[this.neighborCount];

    int k = 0;
    for (int i = 0; i < this.neighborCount; i++) {
      Sample sample = s.get(i);
      double d2 = 0.0;
      int j = 0;
      for (; j < inputCount; j++) {
        double dd = sample.input[j] - input[j];
        d2 += dd * dd;
        X[k][j] = sample.input[j]; // a_j(x) = x_j
      }
      weights[k] = kernelWeight(d2);
      X[k][j] = 1.0; // a_{n+1}(x) = 1
      B[k] = sample.output;
      k++;
    }

    // With samples (0,1), (1,3), (2,5), the fit gives slope 2 and intercept 1, so input 1.5 yields
    // 4.
    double[] sln = solveWeighted(X, B, inputCount, weights);

    double sum = 0.0;
    int j = 0;
    for (; j < inputCount; j++) {
      sum += sln[j] * input[j];
    }
    return sum + sln[j];
  }

  static class DistanceComparator implements Comparator {
    private final double[] target;

    public DistanceComparator(double[] target) {
      this.target = target;
    }

    public int compareDistance(Sample sample1, Sample sample2) {
// Calculate squared distances
      final double d1 = squaredDistance(sample1, this.target);
      final double d2 = squaredDistance(sample2, this.target);
      return d1 < d2 ? -1 : d1 > d2 ? 1 : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareDistance((Sample) o1, (Sample) o2);
    }
  }
}
