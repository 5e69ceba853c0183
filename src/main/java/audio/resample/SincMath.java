/*
 * Numeric helpers for the resampler: a Bessel-function series, the design of a Kaiser-windowed
 * sinc lowpass table, and two routines that apply one wing of that table to a run of samples. The
 * table holds only the non-negative half of the symmetric filter, so callers add a backward wing
 * and a forward wing.
 */
package audio.resample;

abstract class SincMath {
    /**
     * Computes the modified Bessel function I0 by its power series, where each term is the
     * previous one times ((x/2)/k)². Summing stops once a term falls below 1e-21 of the sum, and x
     * = 0 returns exactly 1.
     */
    private static double besselI0(double x2) {
        double sum = 1, y2, delta = 1;
        int k = 1;
        y2 = x2 / 2;
        do {
            delta *= (y2 / k) * (y2 / k);
            sum += delta;
            k++;
        } while (delta >= 1e-21 * sum);
        return (sum);
    }

    /**
     * Interpolate directly from the filter coefficients
     */
    public static float interpolateFilter(float[] filter,
                                          float[] filterDiff,
                                          int nx2,
                                          boolean use_interpolation,
                                          float[] pSrc,
                                          int pSrcIndex,
                                          double eta,
                                          int pStep,
                                          double ratio2) {
        float y2 = 0.0F;
        // The table is indexed at eta·ratio2, and each source step advances the index by ratio2
        // entries, so ratio2 sets how many entries one input sample spans.
        double xx = eta * ratio2;

        // For the forward wing the last entry is excluded, and when eta is 0 the centre tap is
        // skipped because the backward wing already counted it.
        if (pStep == 1) {
            nx2--;
            if (eta == 0.0) {
                xx += ratio2;
            }
        }

        /* Interpolate using the table */
        if (use_interpolation) {
            for (int lind = (int) xx; lind < nx2; lind = (int) xx) {
                float rem = (float) (xx - Math.floor(xx));
                y2 += (filter[lind] + filterDiff[lind] * rem) * pSrc[pSrcIndex];
                xx += ratio2;
                pSrcIndex += pStep;
            }
            return y2;
        }

        for (int lind = (int) xx; lind < nx2; lind = (int) xx) {
            y2 += filter[lind] * pSrc[pSrcIndex];
            xx += ratio2;
            pSrcIndex += pStep;
        }
        return y2;
    }

    /* Interpolate using the oversampled filter table, stepping one zero crossing (4096 entries) at a time */
    public static float interpolateTable(float[] phase_table,
                                         float[] phase_diffs,
                                         int nx2,
                                         boolean use_interpolation,
                                         float[] pSrc,
                                         int pSrcIndex,
                                         double eta,
                                         int pStep) {
        float y2 = 0.0F;

        // Uses a fixed 4096 entries per input sample, so eta 0.25 starts at entry 1024.
        double rat = eta * 4096.0;
        int ii = (int) rat;

        double zz, yy;

        // With interpolation off the fraction is dropped, and each tap uses the entry at or below
        // its position.
        if (use_interpolation)
            yy = rat - Math.floor(rat);
        else
            yy = 0.0;

        if (pStep == 1) {
            nx2--;
            if (rat == 0.0) {
                ii += 4096;
            }
        }

        if (use_interpolation) {
            while (ii < nx2) {
                zz = phase_table[ii];
                zz += ((double) phase_diffs[ii]) * yy;
                y2 += (float) zz * pSrc[pSrcIndex];

                ii += 4096;
                pSrcIndex += pStep;
            }
            return y2;
        }

        while (ii < nx2) {
            y2 += phase_table[ii] * pSrc[pSrcIndex];

            ii += 4096;
            pSrcIndex += pStep;
        }
        return y2;
    }

    /**
     * Design a lowpass filter: a sinc with cutoff fcut, sampled oversamp times
     * per zero crossing and shaped by a Kaiser window with the given beta.
     */
    public static void designLowpass(double[] array,
                                     int m,
                                     double fcut,
                                     double beta,
                                     int oversamp) {
        double qFp_xx;
        int N2;

        // The value at 0 is the limit of sin(2·fcut·x)/x, which is 2·fcut.
        array[0] = fcut * 2.;

        for (int n = 1; n < m; n++) {
            /* Sinc function */
            qFp_xx = n * Math.PI / oversamp;

            // Entries are 1/oversamp of an input sample apart, so every oversamp entries make one
            // sample step.
            array[n] = Math.sin(qFp_xx * 2. * fcut) / qFp_xx;
        }

        // qFp_xx now holds 1/I0(beta), which normalises the window.
        qFp_xx = 1. / besselI0(beta);

        N2 = m - 1;

        double n2 = Double.valueOf(N2);
        double k2 = Double.valueOf(1 / n2);
        for (int k = 1; k < m; k++) {
            double kk = Double.valueOf(k);

            // The Kaiser weight is I0(beta·sqrt(1 − (k/(m−1))²))/I0(beta): it is 1 at the centre
            // and 1/I0(beta) at the last entry. Entry 0 is skipped because its weight is 1, and
            // the clamp below keeps rounding from passing a negative value to sqrt.
            double xx = kk * k2;

            double yy = 1 - (xx * xx);
            if (yy < 0)
                yy = 0;
            yy = Math.sqrt(yy);
            array[k] *= qFp_xx * (besselI0(beta * yy));
        }
    }
}
