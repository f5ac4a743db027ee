/*
 * A second-order recursive filter. The constructor derives five coefficients once from sample
 * rate, cutoff frequency and resonance, and compute then runs whole arrays through them.
 */
package com.jalnerio.frederic.roadsafetymate.detection;

public class MyFilter {

    float warpFactor;
    float gain;
    float feedforward1;
    float feedforward2;
    float feedback1;
    float feedback2;


    public MyFilter(float _sampleRate, float _frequency, float _resonance){
        // Example: a frequency of a quarter of the sample rate gives tan(pi/4) = 1, so warpFactor
        // is 1; with resonance 1 the gain is 1/3, feedforward1 2/3, feedback1 0 and feedback2 1/3.
        this.warpFactor     = 1 / (float) Math.tan(Math.PI * _frequency / _sampleRate);
        this.gain           = 1 / (1 + _resonance * this.warpFactor + this.warpFactor * this.warpFactor);
        this.feedforward1   = 2 * this.gain;
        this.feedforward2   = this.gain;
        this.feedback1      = 2 * (1 - this.warpFactor * this.warpFactor) * this.gain;
        this.feedback2      = (1 - this.warpFactor * _resonance + this.warpFactor * this.warpFactor) * this.gain;
    }


    public float[] compute(float[] input){
        float[] output = new float[input.length];
        // The coefficients computed in the constructor, in the order the loop applies them.
        float ff1 = feedforward2, ff2 = feedforward1, ff3 = gain, fb1 = -feedback2, fb2 = -feedback1;

        // The input needs at least two samples. The first two are copied through unfiltered to
        // seed the recursion.
        output[0] = input[0];
        output[1] = input[1];

        for(int c = 2; c < input.length; ++c) {
            output[c] = ff1 * input[c-2] + ff2 * input[c-1] + ff3 * input[c] + fb1 * output[c-2] + fb2 * output[c-1];

            // Each output is clamped to [-2, 2] before later samples feed it back.
            if (output[c] > 2){
                output[c] = 2f;
            } else if (output[c] < -2) {output[c] = -2f;}
        }
        return output;
    }

}
