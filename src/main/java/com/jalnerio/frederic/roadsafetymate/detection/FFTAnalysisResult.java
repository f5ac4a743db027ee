/*
 * Holds the outcome of a frequency analysis of one accelerometer axis: peak frequency, peak
 * amplitude, ratio and mean, plus optional frequency and amplitude arrays. DetectorStateV2 reads
 * peak frequency, peak amplitude and ratio to decide whether an axis moved.
 */
package com.jalnerio.frederic.roadsafetymate.detection;

public class FFTAnalysisResult
{

    float       cutFrequency = 0;
    /**
     * Defaults to 1, not 0, so an unset ratio leaves amplitude unchanged in the detector's gain
     * product.
     */
    float       ratio = 1;
    float       peakFrequency = 0;
    float       peakAmplitude = 0;
    float       meanValue = 0;



    float[]     frequencies;
    float[]     amplitudes;

    public float getMeanValue()
    {
        return meanValue;
    }

    public void setMeanValue(float _meanValue)
    {
        meanValue = _meanValue;
    }

    public float getRatio() {return ratio;}
    public void  setRatio(float ratio) {this.ratio = ratio;}

    public float getPeakFrequency() {
        return peakFrequency;
    }

    public void setPeakFrequency(float peakFrequency) {
        this.peakFrequency = peakFrequency;
    }

    public float getPeakAmplitude() {
        return peakAmplitude;
    }

    public void setPeakAmplitude(float peakAmplitude) {
        this.peakAmplitude = peakAmplitude;
    }

    public float[] getFrequencies() {
        return frequencies;
    }

    public void setFrequencies(float[] frequencies) {
        this.frequencies = frequencies;
    }

    public float[] getAmplitudes() {
        return amplitudes;
    }

    public void setAmplitudes(float[] amplitudes) {
        this.amplitudes = amplitudes;
    }

    /**
     * The argument is not stored; cutFrequency stays 0 and both arrays stay null until set.
     */
    public FFTAnalysisResult(float _cutFrequency)
    {



    }
}
