/*
 * Callback interface through which Resampler pulls input samples into its buffer and pushes
 * converted samples out.
 */
package audio.resample;

interface ResampleStream {

    void readInput(float[] fp, int fp_in_index, int remain);

    void writeOutput(float[] fp, int fp_out_index, int gen);

    int inputRemaining();

    int outputRemaining();
}
