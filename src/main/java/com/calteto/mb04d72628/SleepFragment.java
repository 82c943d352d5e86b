/*
 * Lets the user choose a sleep duration of up to 23 h 59 min, then shows a ticking hh:mm:ss
 * countdown in place of the pickers. The duration is also handed to ConfigSingleton, and this
 * fragment's own CountDownTimer only refreshes the text and brings the pickers back when it ends.
 * Each new view asks the singleton whether a timer is set and, if so, resumes the display from its
 * remaining time.
 */
package com.calteto.mb04d72628;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View v;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;
    CountDownTimer countDownTimer;

    ConfigSingleton config;

     @Nullable
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         v = inflater.inflate(R.layout.sleep, container, false);

         hours = v.findViewById(R.id.hourPicker);
         minutes = v.findViewById(R.id.minutePicker);

         hourText = v.findViewById(R.id.hourText);
         minuteText = v.findViewById(R.id.minuteText);

         // Wrapping is off, so scrolling stops at 0 and at 23 or 59 instead of cycling.
         hours.setMinValue(0);
         hours.setMaxValue(23);
         hours.setWrapSelectorWheel(false);

         minutes.setMinValue(0);
         minutes.setMaxValue(59);
         minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        if (config.getCountDownTimer() != null){
            hidePickers();
            startTimer(config.getCountDowndRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label serves as the state flag: hidePickers sets it to "Stop" and
                // showPickers to "Start".
                if ("Stop".contentEquals(timerBtn.getText())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Example: 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms, which is
                    // passed both to the singleton and to the on-screen countdown.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
     }

     private void startTimer(long timeToRun){
        // A rebuilt view starts its own countdown, so the one before it ends here.
        if (countDownTimer != null)
            countDownTimer.cancel();

        // Ticks once per second; onTick receives the milliseconds still left.
        countDownTimer = new CountDownTimer(timeToRun, 1000) {
            @Override
            public void onTick(long l) {
                // Example: l = 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s,
                // shown as "01:02:05".
                String displayString = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(l), TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l)),
                        TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));
                sleepTimer.setText(displayString);
            }

            @Override
            public void onFinish() {
                // Cleared so the next startTimer has nothing to cancel; the singleton is not told
                // here.
                countDownTimer = null;
                showPickers();
            }
        }.start();
     }

     private void hidePickers(){
         timerBtn.setText("Stop");
         hours.setVisibility(View.INVISIBLE);
         minutes.setVisibility(View.INVISIBLE);
         sleepTimer.setVisibility(View.VISIBLE);
         hourText.setVisibility(View.INVISIBLE);
         minuteText.setVisibility(View.INVISIBLE);
     }

     private void showPickers(){
         timerBtn.setText("Start");
         hours.setVisibility(View.VISIBLE);
         minutes.setVisibility(View.VISIBLE);
         sleepTimer.setVisibility(View.INVISIBLE);
         hourText.setVisibility(View.VISIBLE);
         minuteText.setVisibility(View.VISIBLE);
     }

     /**
      * Confirms that the timer was set; its OK button only closes the dialog.
      */
     public void showMsg(){
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
         builder.setTitle("Sleep Timer Set");
         builder.setMessage("Your sleep timer has been set.");

         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
             }
         });

         AlertDialog dialog = builder.create();
         dialog.show();
     }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
