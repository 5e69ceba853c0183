/*
 * Resamples one second of a 440 Hz sine from 22050 Hz to 44100 Hz and checks both the amount
 * produced and that the pitch is kept.
 */
package audio.resample;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResamplerTest {

    @Test
    public void toneKeepsItsFrequency() {
        int inRate = 22050, outRate = 44100;
        float[] in = new float[inRate];
        for (int i = 0; i < in.length; i++) in[i] = (float) Math.sin(2 * Math.PI * 440 * i / inRate);
        // 100 spare slots let the produced count run slightly past 44100.
        float[] out = new float[outRate + 100];
        Resampler.ResampleResult r = new Resampler(false, 0.25, 4)
                .resampleArrays((double) outRate / inRate, in, 0, in.length, true, out, 0, out.length);
        assertEquals(outRate, r.outputProduced, 100);
        int crossings = 0;
        // Counts rising zero crossings over half a second, starting at sample 1000 to skip the
        // first samples.
        for (int i = 1000; i < 1000 + outRate / 2; i++) if (out[i - 1] < 0 && out[i] >= 0) crossings++;
        // half a second at the new rate holds 220 periods of 440 Hz
        assertEquals(220, crossings, 1);
    }
}
