/*
 * Maps a vector of doubles to one double; implementations may throw.
 */
package ObroVia;

interface VectorFunction
{
    public double evaluate(double x[]) throws Exception;
}
