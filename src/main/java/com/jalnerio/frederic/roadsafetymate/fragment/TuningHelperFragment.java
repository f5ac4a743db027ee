/*
 * Counts down, then runs an accelerometer analysis through AcceleroHelper, showing each speed
 * value it reports and finally a text report and a verdict on whether the vehicle moved.
 * onCreateView sets up the views and chart, starts a one-second timer loop and a countdown of 10
 * or 20 seconds. When the countdown ends, launchRecorder starts the helper, which calls back
 * onAcceleroSpeedValue and onAcceleroAnalyseCompleted. The send button appears only after
 * completion; it screenshots the window and mails it with the report text and the current year's
 * log file. All delayed work shares one Handler, which onDetach clears before stopping the
 * analysis.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.detection.AcceleroHelper;
import com.jalnerio.frederic.roadsafetymate.detection.FFTAnalysisResult;
import com.jalnerio.frederic.roadsafetymate.gui.DialogBuilderHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;
import com.jalnerio.frederic.roadsafetymate.utils.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class TuningHelperFragment extends Fragment implements AcceleroHelper.acceleroAnalyserListener, View.OnClickListener {
    NotificationManager mNotificationManager;

    private TextView textViewElapsedTime;
    private TextView textViewInfo;
    AcceleroHelper accHelper = null;
    private Handler timerHandler = new Handler();
    private boolean onRecording = false;
    private long startRecordingDate = 0;
    private long deltaTime = 0;
    /**
     * Report body built by onAcceleroAnalyseCompleted and used as the mail text by onClick.
     */
    String reportLines = "";
    /**
     * Screenshot path set in onClick; reset to null when writing fails, so no attachment is
     * passed.
     */
    String imageFullFilename = null;
    /**
     * Seconds left before analysis starts; set to 20 or 10 in onCreateView and decremented each
     * second by launchRecorderWithDelay.
     */
    int counter = 10;
    /**
     * Count of speed values received since launchRecorder last reset it, shown as the prefix of
     * each value.
     */
    int index = 0;

    View mainView = null;
    Button sendReportButton = null;
    LineChart mChart = null;
    SeekBar stopBar = null;

    private AlarmManager manager;
    private PendingIntent pendingIntent;

    public TuningHelperFragment() {
    }

    // Runnable executed every second to display the recording elapsed time
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            if (onRecording) {
                Date currentDate = new Date();
                // Example: 125,400 ms since the start gives deltaTime 125, because integer
                // division drops the 400 ms.
                deltaTime = (currentDate.getTime() - startRecordingDate) / 1000;
                String recordedTime = TimeUtils.getRecordedTimeAsString(deltaTime);
                setRecordTime(recordedTime);
            }
            // Reposts itself whether or not recording is on, so the loop runs until onDetach
            // removes the handler's callbacks.
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recorder, container, false);

        textViewElapsedTime = (TextView) v.findViewById(R.id.textViewElapsedTime);
        textViewInfo = (TextView) v.findViewById(R.id.textViewInfo);
        sendReportButton = (Button) v.findViewById(R.id.send_report_button);
        mChart = (LineChart) v.findViewById(R.id.lineChart);
        // A delay of 0 runs the first tick once the main looper handles the message, after
        // onCreateView returns.
        timerHandler.postDelayed(updateTimerThread, 0);

        // Record the start time
        Date currentDate = new Date();
        // Taken at view creation, so the elapsed time includes the countdown.
        startRecordingDate = currentDate.getTime();

        prepareChart();

        // display some help for the user
        String helpMessage = this.getResources().getString(R.string.help_detection_test);
        Spanned helpMessageHtml = Html.fromHtml(helpMessage);
        // The help text is later replaced by speed values during analysis and by the verdict at
        // completion.
        textViewElapsedTime.setText(helpMessageHtml);

        sendReportButton.setOnClickListener(this);
        // Hidden until onAcceleroAnalyseCompleted, so a report can only be sent once reportLines
        // has been filled.
        sendReportButton.setVisibility(View.INVISIBLE);

        // While the first-run information dialog has not yet been shown, the user gets 20 seconds
        // to prepare instead of 10.
        if (!UserConfiguration.getUserConf().isSendInfoDisplayed()) {
            counter = 20;
        } else {
            counter = 10;
        }
        // Shows the full counter at once; the runnable decrements before each later message.
        setInfo("L'analyse sonore va démarrer dans " + counter + "s");

        launchRecorderWithDelay();

        return v;
    }

    /**
     * Each run decrements and either starts the analysis or reposts itself one second later.
     * Example with counter 10: after 1 s it shows 9, and after 10 s it reaches 0 and calls
     * launchRecorder. Because it uses timerHandler, onDetach also cancels a countdown still
     * pending.
     */
    public void launchRecorderWithDelay() {
        this.timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                counter--;
                setInfo("L'analyse sonore va démarrer dans " + counter + "s");
                // Using <= also starts the analysis if the counter is already at or below zero,
                // instead of counting into negatives.
                if (counter <= 0) {
                    launchRecorder();
                } else {
                    timerHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Resets index and creates a fresh helper with this fragment as listener. If no accelerometer
     * is available, no listener is set and nothing is started, so the info text stays on the
     * in-progress message.
     */
    public void launchRecorder() {
        setInfo("Analyse sonore en cours...");
        index = 0;
        // Kept in a field so onDetach can stop it.
        accHelper = new AcceleroHelper(this);
        if (accHelper.isAcceleroAvailable()) {
            accHelper.setOnAnalyseCompletedListener(this);
            accHelper.startAnalysing();
        }
    }

    public void prepareChart() {
        // disable description text
        mChart.setDescription("");

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(true);
        // The animation plays now, while the chart is still invisible.
        mChart.animateXY(1000, 1000);
        mChart.setDrawBorders(false);
        // Stays hidden until onAcceleroAnalyseCompleted shows it.
        mChart.setVisibility(View.INVISIBLE);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        // Only every 50th x label is drawn, keeping a dense frequency axis readable.
        xAxis.setLabelsToSkip(49);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setLabelCount(8);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        // Lets the y axis fit data that is negative or far from zero.
        leftAxis.setStartAtZero(false);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Builds three line series over the same x indices. The loop is bounded by
     * _amplitudesF.length, so the other three arrays must be at least that long or an
     * ArrayIndexOutOfBoundsException is thrown. Each frequency becomes an x label through string
     * concatenation.
     */
    public void setBarChartData(float[] _frequencies, float[] _amplitudes, float[] _amplitudesF,
                                float[] _amplitudesFFT) {
        ArrayList<String> xVals = new ArrayList<>();
        String pattern = "###.#";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<Entry> yVals2 = new ArrayList<Entry>();
        ArrayList<Entry> yVals3 = new ArrayList<Entry>();

        for (int i = 0; i < _amplitudesF.length; i++) {
            yVals1.add(new Entry(_amplitudes[i], i));
            yVals2.add(new Entry(_amplitudesF[i], i));
            yVals3.add(new Entry(_amplitudesFFT[i], i));
            xVals.add("" + _frequencies[i]);
        }

        YAxis leftAxis = mChart.getAxisLeft();
        // Clearing any fixed bounds lets the axis rescale to the new data.
        leftAxis.resetAxisMaxValue();
        leftAxis.resetAxisMinValue();

        LineDataSet set1 = new LineDataSet(yVals1, "Sg");
        set1.setColor(getResources().getColor(R.color.app_second_action));
        set1.setDrawValues(false);
        set1.setDrawFilled(false);
        set1.setDrawCircles(false);

        LineDataSet set2 = new LineDataSet(yVals2, "Sf");
        set2.setColor(getResources().getColor(R.color.app_action_color));
        set2.setDrawValues(false);
        set2.setDrawFilled(false);
        set2.setDrawCircles(false);

        LineDataSet set3 = new LineDataSet(yVals3, "Syn");
        set3.setColor(getResources().getColor(R.color.app_primary));
        set3.setDrawValues(false);
        set3.setDrawFilled(false);
        set3.setDrawCircles(false);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set1);
        dataSets.add(set2);
        dataSets.add(set3);

        // An entry with x index i is drawn against label xVals[i].
        LineData data = new LineData(xVals, dataSets);

        mChart.setData(data);

        // redraw
        mChart.invalidate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stop the timer handler
        if (this.timerHandler != null) {
            // A null token removes every pending runnable, the timer tick and the countdown, so
            // neither updates views after detach.
            this.timerHandler.removeCallbacksAndMessages(null);
        }
        if (accHelper != null) {
            accHelper.stopAnalysing();
            // Dropping the reference means a repeated onDetach skips the stop call.
            accHelper = null;
        }
    }

    public void setRecordTime(String _timeText) {
        textViewElapsedTime.setText(_timeText);
    }

    public void setInfo(String _info) {
        textViewInfo.setText(_info);
    }

    @Override
    public void onAcceleroSpeedValue(double _accSpeed) {
        // speed rounded to two decimals
        textViewElapsedTime.setText((index) + " = " + Math.round(100 * _accSpeed) / 100.0 + " m/s");
        index++;
    }

    @Override
    public void onAcceleroAnalyseCompleted(FFTAnalysisResult _resultX, FFTAnalysisResult _resultY, FFTAnalysisResult _resultZ,
                                           boolean _failed, double _speed) {
        String versionApp = FileUtils.getVersionAsString(getActivity());
        // The device header is always written; axis results are appended only when the analysis
        // did not fail.
        reportLines = "Device: " + SensorsHelper.getDeviceName() + " S/N: " + SensorsHelper.getDeviceId(getActivity()) + " Version app: "
                + versionApp + "\n";

        if (_failed) {
            reportLines += "\nErreur dans l'analyse.\n";
            // On failure the button is still shown, so the user can send a report that holds only
            // the header and the error line.
            sendReportButton.setVisibility(View.VISIBLE);
            mChart.setVisibility(View.VISIBLE);
            textViewElapsedTime.setText("Veuillez envoyer le rapport");
            setInfo("Erreur dans l'analyse");
        }
        else {
            sendReportButton.setVisibility(View.VISIBLE);
            mChart.setVisibility(View.VISIBLE);

            String shortReportX = "XPkf = " + _resultX.getPeakFrequency() + "z / Am = " + _resultX.getPeakAmplitude() + " Rt=" +
                    _resultX.getRatio() + " M=" + _resultX.getMeanValue();
            String shortReportY = "YPkf = " + _resultY.getPeakFrequency() + "z / Am = " + _resultY.getPeakAmplitude() + " Rt=" +
                    _resultY.getRatio() + " M=" + _resultY.getMeanValue();
            String shortReportZ = "ZPkf = " + _resultZ.getPeakFrequency() + "z / Am = " + _resultZ.getPeakAmplitude() + " Rt=" +
                    _resultZ.getRatio() + " M=" + _resultZ.getMeanValue();

            reportLines += "\n" + shortReportX + "\n";
            reportLines += "\n" + shortReportY + "\n";
            reportLines += "\n" + shortReportZ;
            setInfo(shortReportZ);

            int minPeakFreq = UserConfiguration.getUserConf().getMinPeakFrequency();
            int minPeakAmp = UserConfiguration.getUserConf().getMinPeakAmplitude();
            float ratioFreq = UserConfiguration.getUserConf().getFrequencyRatio();

            // An axis passes only if all three of its values strictly exceed the thresholds; &&
            // binds tighter than ||, so one passing axis is enough. Example with thresholds 5, 10
            // and 2: X at 6 Hz, amplitude 12, ratio 2.5 passes even if Y and Z fail.
            if ((_resultX.getPeakFrequency() > minPeakFreq) && (_resultX.getPeakAmplitude() > minPeakAmp) &&
                    (_resultX.getRatio() > ratioFreq) ||
                    (_resultY.getPeakFrequency() > minPeakFreq) && (_resultY.getPeakAmplitude() > minPeakAmp) &&
                            (_resultY.getRatio() > ratioFreq) ||
                    (_resultZ.getPeakFrequency() > minPeakFreq) && (_resultZ.getPeakAmplitude() > minPeakAmp) &&
                            (_resultZ.getRatio() > ratioFreq)) {
                textViewElapsedTime.setText("Mouvement du véhicule détecté \nPkf>" + minPeakFreq + " Am>" + minPeakAmp + " Rt>" + ratioFreq);
            } else {
                textViewElapsedTime.setText("Mouvement du véhicule non détecté.\nVous pouvez régler la sensibilité dans les Préférences.");
            }

            // The dialog appears only on the first successful run; storing the flag also shortens
            // later countdowns to 10 seconds.
            if (!UserConfiguration.getUserConf().isSendInfoDisplayed()) {
                String title = "Information";
                String validTest = "Le test est terminé. Si quand vous roulez, Radar Avertisseur ne s'active pas automatiquement," +
                        " vous pouvez envoyer un rapport à l'équipe de développement qui fera une analyse personnalisée.";
                DialogBuilderHelper dialogBuilderHelper = new DialogBuilderHelper(getActivity());
                dialogBuilderHelper.displayAlert(title, validTest, R.drawable.app_recorder_notification_on);
                UserConfiguration.getUserConf().sendInfoDisplayed(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RoadSafetyMateActivity) getActivity()).selectNavDrawerMenuItem(R.id.id_log_book);
    }

    @Override
    public void onClick(View v) {

        String appName = this.getResources().getString(R.string.app_name);
        String version = FileUtils.getVersionAsString(getActivity());
        String fullAppName = appName + " v" + version;
        int reportIndex = UserConfiguration.getUserConf().getReportIndex();

        // Screenshot of the whole window attached to the report
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        // The screenshot always uses the same file name, so each send overwrites the previous
        // image.
        imageFullFilename = FileUtils.getFullFilename("report.jpg");
        // The drawing cache must be enabled before getDrawingCache can return the window bitmap;
        // it is disabled again after the write.
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = rootView.getDrawingCache();
        try (FileOutputStream out = new FileOutputStream(imageFullFilename)) {
            // JPEG quality 95 out of 100. The stream is closed (and flushed) before the mail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException ex) {
            // If the file cannot be opened or written, the mail is still sent, only without the
            // screenshot attachment.
            imageFullFilename = null;
        }
        // Runs after the try, so the cache is released whether or not the file was written.
        rootView.setDrawingCacheEnabled(false);
        File file = null;
        if (imageFullFilename != null) {
            file = new File(imageFullFilename);
        }
        int year = RoadSafetyMateLogger.getYear();
        // The log for the current year is attached alongside the report.
        File logFile = RoadSafetyMateLogger.getLogFile(year);
        // file is null when the screenshot failed; the subject carries the app name, version and
        // stored report index.
        FileUtils.sendMail(logFile, "[" + fullAppName + "] - Report #" + reportIndex, reportLines, getActivity(),file);
    }
}
