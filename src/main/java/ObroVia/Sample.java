package ObroVia;

/**
 * One observed input and its output.
 */
class Sample {
  final double[] input;
  final double output;

  Sample(double[] input, double output) {
    this.input = input;
    this.output = output;
  }
}
