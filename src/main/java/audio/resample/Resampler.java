/*
 * Changes the sample rate of one continuous float signal by a ratio of output samples per input
 * sample, using a windowed-sinc table built by SincMath. Input arrives through a ResampleStream
 * into mem, which holds mLeftCount samples of history and look-ahead around the span being
 * filtered. convolveTable (ratio ≥ 1) or convolveDirect (ratio < 1) writes results into pDstTmp,
 * and output the stream cannot take stays there for the next call. Positions and buffers carry
 * over between calls, so chunks must be fed in order and the ratio must stay within the
 * constructor's factors.
 */
package audio.resample;

import java.nio.FloatBuffer;

public class Resampler {
    /**
     * filtertableSize holds one side of the symmetric filter: (taps − 1)/2 zero crossings of
     * SRC_OVERSAMPLE entries each, which is 20480 entries for 11 taps and 69632 for 35.
     */
    private final int filterTaps;
    private final int filtertableSize;
    private final float gain;
    /**
     * Sized maxResampleLen plus mLeftCount, so the zero padding written after a last chunk always
     * fits.
     */
    private final float[] mem;
    /**
     * Lowpass filter table.
     */
    private final float[] mVFilterTable;
    /**
     * Entry i is the step from filter entry i to i+1, used for linear interpolation between
     * entries.
     */
    private final float[] mVDiffTable;
    private final double minFactor;
    private final double maxFactor;
    private final int mLeftCount;
    private final int maxResampleLen;

    /**
     * nRemain counts valid samples in mem, xSrcIndex is the integer input position, nGen counts
     * converted samples in pDstTmp not yet written out, and xEta is the fractional input position
     * of the next output.
     */
    private int nRemain;
    private int xSrcIndex;
    private final float[] pDstTmp;
    private int nGen;
    private double xEta;

    /**
     * use_interpolation only picks the filter length (35 or 11 taps), because both convolutions
     * are always called with interpolation off. The factors must be positive with min ≤ max, and
     * they size the buffers.
     */
    public Resampler(boolean use_interpolation,
                     double min_factor,
                     double max_factor) {
        if (min_factor <= 0 ||
                max_factor <= 0) {
            throw new IllegalArgumentException(
                    "minFactor and maxFactor must be positive");
        }
        if (max_factor < min_factor) {
            throw new IllegalArgumentException(
                    "minFactor must be <= maxFactor");
        }
        this.minFactor = min_factor;
        this.maxFactor = max_factor;

        filterTaps = use_interpolation ? 35 : 11;

        gain = 1;

        filtertableSize = (filterTaps - 1) * SRC_OVERSAMPLE / 2;

        double[] filterTmp = new double[(int) filtertableSize];

        // Uses a Kaiser beta of 6 and a cutoff of 0.45, just below the 0.5 that would sit at half
        // the sample rate.
        SincMath.designLowpass(filterTmp, filtertableSize, 0.45, 6, SRC_OVERSAMPLE);

        mVFilterTable = new float[filtertableSize];
        mVDiffTable = new float[filtertableSize];

        for (int i = 0; i < filtertableSize; i++) {
            mVFilterTable[i] = (float) filterTmp[i];
        }

        for (int i = 0; i < filtertableSize - 1; i++) {
            mVDiffTable[i] = mVFilterTable[i + 1] - mVFilterTable[i];
        }

        /* Last value to avoid a boundary condition */
        mVDiffTable[filtertableSize - 1] = -mVFilterTable[filtertableSize - 1];

        // Each side needs half the taps of history, stretched by 1/factor when the factor is below
        // 1 because the filter widens in time, plus 10 spare samples. With 11 taps, min 0.5 gives
        // 6 × 2 + 10 = 22 and max 2 gives 6 + 10 = 16, so mLeftCount is 22.
        final int mixMem1 = (int) ((filterTaps + 1) / 2.0 * Math.max(1, 1 / min_factor) + 10);
        final int mixMem2 = (int) ((filterTaps + 1) / 2.0 * Math.max(1, 1 / max_factor) + 10);

        mLeftCount = Math.max(mixMem1, mixMem2);

        // Each pass takes at least 4096 input samples. pDstTmp holds the most outputs one pass can
        // produce at maxFactor plus 2, which is 8194 for 4096 samples at factor 2.
        maxResampleLen = Math.max(mLeftCount * 2 + 10, 4096);

        mem = new float[maxResampleLen + mLeftCount];

        // The buffer starts with mLeftCount zero samples as history, and the first output sits on
        // the first real input sample.
        xSrcIndex = mLeftCount;
        nRemain = mLeftCount;

        pDstTmp = new float[(int) (maxResampleLen * max_factor + 2)];
        nGen = 0;

        xEta = mLeftCount;
    }

    /**
     * Used for downsampling. Each output is the filter's left wing applied backward from the
     * sample at or before xEta, plus the right wing applied forward from the next sample, each
     * offset by the fractional part. Outputs are produced while xEta stays within nx samples of
     * its start, stepping 1/ratio input samples each time, so ratio 0.5 gives about nx/2 outputs.
     * xEta is left advanced for the caller to rebase.
     */
    private int convolveDirect(float[] pSrc,
                               float[] pDst,
                               double ratio,
                               int nx,
                               int lenFilter,
                               float gain,
                               float[] qVFilterTable,
                               float[] qVDiffTable,
                               boolean use_interpolation) {
        int pDstIndex;
        double etaLast;
        double ratio2;
        double xEtaLocal;
        double eta_lim;
        double dx;

        xEtaLocal = xEta;
        pDstIndex = 0;
        ratio2 = 1. / ratio;

        /* Step through the filter table, narrowed when downsampling */
        eta_lim = Math.min(SRC_OVERSAMPLE, ratio * SRC_OVERSAMPLE);

        dx = nx;

        etaLast = xEtaLocal + dx;

        while (xEtaLocal < etaLast) {
            int xSrcIndex = (int) xEtaLocal;
            double xEtaReminder = xEtaLocal - Math.floor(xEtaLocal);

            final int ltz = -1;
            final int firstLen = ltz;

            float sum1 = SincMath.interpolateFilter(qVFilterTable,
                    qVDiffTable,
                    lenFilter,
                    use_interpolation,
                    pSrc,
                    xSrcIndex + 0,
                    xEtaReminder,
                    firstLen,
                    eta_lim);

            float sum2 = SincMath.interpolateFilter(qVFilterTable,
                    qVDiffTable,
                    lenFilter,
                    use_interpolation,
                    pSrc,
                    xSrcIndex + 1,
                    1 - xEtaReminder,
                    1 /* gtz */,
                    eta_lim);

            xEtaLocal += ratio2;
            pDst[pDstIndex] = (sum1 + sum2) * gain;
            pDstIndex++;
        }

        xEta = xEtaLocal;

        return pDstIndex;
    }

    /**
     * Same walk as convolveDirect but for ratio ≥ 1: the filter is not widened, and each input
     * sample steps one full zero crossing of the table.
     */
    private int convolveTable(float[] pSrc,
                              float[] pDst,
                              double ratio,
                              int nx,
                              int lenFilter,
                              float gain,
                              float[] qVFilterTable,
                              float[] qVDiffTable,
                              boolean use_interpolation) {
        int pDstIndex;
        double etaLast;
        double ratio2;
        double xEtaLocal;
        double dx;

        xEtaLocal = xEta;
        pDstIndex = 0;
        ratio2 = 1. / ratio;
        dx = nx;

        etaLast = xEtaLocal + dx;

        while (xEtaLocal < etaLast) {
            int xSrcIndex = (int) xEtaLocal;
            double xEtaReminder = xEtaLocal - Math.floor(xEtaLocal);

            final int ltz = -1;
            final int firstLen = ltz;

            float sum1 = SincMath.interpolateTable(qVFilterTable,
                    qVDiffTable,
                    lenFilter,
                    use_interpolation,
                    pSrc,
                    xSrcIndex + 0,
                    xEtaReminder,
                    firstLen
            );

            float sum2 = SincMath.interpolateTable(qVFilterTable,
                    qVDiffTable,
                    lenFilter,
                    use_interpolation,
                    pSrc,
                    xSrcIndex + 1,
                    1 - xEtaReminder,
                    1
            );

            xEtaLocal += ratio2;
            pDst[pDstIndex] = (sum1 + sum2) * gain;
            pDstIndex++;
        }

        xEta = xEtaLocal;

        return pDstIndex;
    }

    /**
     * Wraps the array ranges as buffers and reports how far each was advanced. inputConsumed
     * counts every sample copied into the internal buffer, not only those already converted, so
     * the next call should start at inOffset + inputConsumed.
     */
    public ResampleResult resampleArrays(double ratio,
                                         float[] inArray,
                                         int inOffset,
                                         int inLen,
                                         boolean isLastChunk,
                                         float[] outArray,
                                         int outOffset,
                                         int maxOutLen) {

        FloatBuffer inBuffer = FloatBuffer.wrap(inArray, inOffset, inLen);
        FloatBuffer outBuffer = FloatBuffer.wrap(outArray, outOffset, maxOutLen);
        resampleBuffers(ratio, inBuffer, isLastChunk, outBuffer);
        return new ResampleResult(inBuffer.position() - inOffset, outBuffer.position() - outOffset);
    }

    /**
     * Number of filter table entries per zero crossing, which is one input-sample step.
     */
    final static int SRC_OVERSAMPLE = 4096;

    public static class ResampleResult {
        public final int inputConsumed;
        public final int outputProduced;

        public ResampleResult(int inputConsumed, int outputProduced) {
            this.inputConsumed = inputConsumed;
            this.outputProduced = outputProduced;
        }
    }

    /**
     * Reads samples from the stream, resamples them by the given ratio and
     * writes the result to the stream. Output that does not fit is kept for
     * the next call. Returns true when nothing was read and nothing written.
     */
    public boolean resampleStream(
            final double ratio,
            final ResampleStream stream,
            boolean isLastChunk) {
        // The ratio must lie in the constructor's range, because mem and pDstTmp were sized from
        // it.
        if (ratio < this.minFactor ||
                ratio > this.maxFactor) {
            throw new IllegalArgumentException("factor " + ratio + " is not between minFactor=" + this.minFactor + " and maxFactor=" + this.maxFactor);
        }

        int outputRemainingInitial;
        int inputRemainingInitial;

        float[] filter = mVFilterTable;
        float[] diff = mVDiffTable;
        float gain_buf = this.gain;
        int filterLen = this.filtertableSize;

        outputRemainingInitial = stream.outputRemaining();
        inputRemainingInitial = stream.inputRemaining();

        int outIndex;

        /* First write out what is left from the previous call. */
        if (nGen != 0 && outputRemainingInitial > 0) {
            int nGenOut = Math.min(outputRemainingInitial, nGen);

            stream.writeOutput(pDstTmp, 0, nGenOut);

            outIndex = nGenOut;

            for (int i = 0; i < nGen - nGenOut; i++) {
                pDstTmp[i] = pDstTmp[i + nGenOut];
            }

            nGen -= nGenOut;
        } else {
            outIndex = 0;
        }

        // While earlier output is still pending, no input is read, and true is returned only when
        // none of it could be written.
        if (nGen != 0) {
            /*
             * If there are still remaining data, input buffer is not needed.
             */
            return outIndex == 0;
        }

        // Downsampling makes the widened filter sum about 1/ratio times more taps, so the gain is
        // scaled by ratio; 0.5 halves it.
        if (ratio < 1.) {
            gain_buf = (float) (gain_buf * ratio);
        }

        int inIndex = 0;
        do {
            /*
             * Copy input data to buffer
             */
            int writeCount = maxResampleLen - nRemain;
            int availableInBuffer = inputRemainingInitial - inIndex;
            if (writeCount >= availableInBuffer) {
                writeCount = availableInBuffer;
            }

            stream.readInput(mem, nRemain, writeCount);

            inIndex += writeCount;
            nRemain += writeCount;

            int local_filtLen;
            if (isLastChunk && inIndex == inputRemainingInitial) {
                /*
                 * At the end of the input, fill the samples after it with zero
                 */
                local_filtLen = nRemain - mLeftCount;
                for (int i = 0; i < mLeftCount; i++) {
                    mem[nRemain + i] = 0.0F;
                }
            } else {
                // Otherwise mLeftCount samples are held back at each end, as history on the left
                // and look-ahead on the right, so 4096 buffered samples with mLeftCount 22 leave
                // 4052 to filter.
                local_filtLen = nRemain - 2 * mLeftCount;
            }

            // Too few samples are buffered to produce output, so the loop waits for more input.
            if (local_filtLen <= 0) {
                break;
            }

            int nGenTmp;
            if (ratio >= 1.) {
                nGenTmp = convolveTable(mem, pDstTmp,
                        ratio,
                        local_filtLen, filterLen,
                        gain_buf,
                        filter, diff, false);
            } else {
                nGenTmp = convolveDirect(mem, pDstTmp,
                        ratio,
                        local_filtLen, filterLen,
                        gain_buf,
                        filter, diff, false);
            }

            // Rebases both positions so the next pass measures from the same buffer origin.
            xEta -= local_filtLen;

            xSrcIndex += local_filtLen;

            /* Keep the integer part of eta at mLeftCount */
            int nSrcFill = (int) xEta - mLeftCount;
            // For example, xEta of 23.4 gives nSrcFill 1, so xEta becomes 22.4 and the input index
            // moves forward by one.
            if (nSrcFill != 0) {
                xEta -= nSrcFill;
                xSrcIndex += nSrcFill;
            }

            /* Move unused input data to the start of the buffer */
            int remaining = nRemain - (xSrcIndex - mLeftCount);
            for (int ii = 0; ii < remaining; ++ii) {
                mem[ii] = mem[xSrcIndex - mLeftCount + ii];
            }
            nRemain = remaining;

            /* Start with input data at mLeftCount */
            xSrcIndex = mLeftCount;

            // Output the stream does not take stays in pDstTmp as nGen; this ends the loop, and
            // the leftover is written first on the next call.
            nGen = nGenTmp;

            if (nGenTmp != 0) {
                int space = outputRemainingInitial - outIndex;
                if (space > 0) {
                    int nGenOut = Math.min(space, nGenTmp);

                    stream.writeOutput(pDstTmp, 0, nGenOut);

                    outIndex += nGenOut;

                    for (int i = 0; i < nGen - nGenOut; i++) {
                        pDstTmp[i] = pDstTmp[i + nGenOut];
                    }

                    nGen -= nGenOut;
                }
            }
        } while (nGen == 0);

        return inIndex == 0 && outIndex == 0;
    }

    /**
     * get and put advance the buffers' positions. readInput is never asked for more than
     * in.remaining() and writes never exceed out.remaining(), so neither buffer overflows or
     * underflows.
     */
    public boolean resampleBuffers(double factor, FloatBuffer in, boolean isLastChunk, FloatBuffer out) {
        return resampleStream(factor, new ResampleStream() {
            @Override
            public void readInput(float[] fp, int offset, int maxLen) {
                in.get(fp, offset, maxLen);
            }

            @Override
            public void writeOutput(float[] fp, int offset, int length) {
                out.put(fp, offset, length);
            }

            @Override
            public int outputRemaining() {
                return out.remaining();
            }

            @Override
            public int inputRemaining() {
                return in.remaining();
            }
        }, isLastChunk);
    }

}
