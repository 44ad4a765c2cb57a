/*
 * A push-to-talk button that records on press and reports on release through
 * OnFinishedRecordListener. startRecording creates a recorder and notes the start time.
 * finishRecording stops and releases it, then calls the listener with the path and whole seconds,
 * or a null path and 0 when recording never started or stop failed. The recorder field is null
 * whenever no recording is running.
 */
package db.ghapp.SelfView;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import db.ghapp.Utils.MyLog;

/**
 * Held down, records AMR audio to the save path; released, stops and reports the path and the
 * seconds recorded, or a null path when nothing was recorded.
 */
public class RecordButton extends Button {

    private String savePath;
    private OnFinishedRecordListener finishedListener;
    private MediaRecorder recorder;
    private long startTime;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be set before the first press, as startRecording hands it straight to the recorder.
     */
    public void setSavePath(String path) {
        savePath = path;
    }

    public void setOnFinishRecordListener(OnFinishedRecordListener listener) {
        finishedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishRecording();
                break;
            default:
                break;
        }
        // Returns the button's own handling, so pressed state and clicks still work.
        return super.onTouchEvent(event);
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(savePath);
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
            MyLog.i("RecordButton", "录音失败" + e.getMessage());
            // Released and nulled so the coming release sees no recording and reports a null path.
            recorder.release();
            recorder = null;
        }
    }

    private void finishRecording() {
        String path = null;
        int time = 0;
        if (recorder != null) {
            try {
                recorder.stop();
                path = savePath;
                // Whole seconds, truncated: a press of 1900 ms reports 1.
                time = (int) ((System.currentTimeMillis() - startTime) / 1000);
            } catch (RuntimeException e) {
                //按下的时间太短，没有录到声音
                MyLog.i("RecordButton", "录音失败" + e.getMessage());
            }
            // Runs whether or not stop succeeded, so the recorder is always freed.
            recorder.release();
            recorder = null;
        }
        if (finishedListener != null) {
            // Called even after a failure, so the listener must handle a null path.
            finishedListener.onFinishedRecord(path, time);
        }
    }

    public interface OnFinishedRecordListener {
        void onFinishedRecord(String audioPath, int time);
    }
}
