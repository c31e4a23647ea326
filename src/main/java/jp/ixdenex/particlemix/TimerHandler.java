package jp.ixdenex.particlemix;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

//
// 一定間隔でOnTimerListener.onTimer()を呼び出すハンドラ
// onTimer()がfalseを返すとタイマーを停止する
//

public class TimerHandler extends Handler {
    private static final String TAG = "TimerHandler";
    private static final boolean DEBUG = false;

    // 受信側でのwhat識別用
    private static final int MY_MESSAGE = 1;

    private boolean mRunning = false;

    private long mNextTime = 0;
    private long mInterval = 0;

    private final OnTimerListener mOnTimerListener;

    // 処理関数用インターフェース
    public interface OnTimerListener {
        // 処理関数
        // falseを返すとタイマーを停止する
        boolean onTimer();
    }

    public TimerHandler(OnTimerListener listener) {
        mOnTimerListener = listener;
    }

    // タイマー開始処理
    // 最初のメッセージは即時送信
    public void startTimer(int interval) {
        mRunning = true;
        mInterval = interval;

        // A tick still queued from an earlier start is dropped, so only one chain runs. The first
        // tick is posted at once, and the next due time is one interval from now, so the second
        // tick comes one interval after start.
        removeMessages(MY_MESSAGE);
        sendMessage(obtainMessage(MY_MESSAGE));
        mNextTime = SystemClock.uptimeMillis() + mInterval;
    }

    // メッセージ停止処理
    // 次回のメッセージ受信時に再送を行わないようにする
    public void stopTimer() {
        mRunning = false;
    }

    // 受信処理
    @Override
    public void handleMessage(Message msg) {
        // A message that arrives after stopTimer is dropped and nothing is re-posted, which ends
        // the chain.
        if (mRunning && msg.what == MY_MESSAGE) {
            // 次のメッセージを送るかどうかは
            // 処理関数の戻り値で決める
            if (!mOnTimerListener.onTimer()) {
                mRunning = false;
            } else {
                long current = SystemClock.uptimeMillis();

                // 予定時刻を過ぎていれば即時送信し
                // 次の予定時刻を現在時刻から設定し直す
                if (current > mNextTime) {
                    sendMessage(obtainMessage(MY_MESSAGE));
                    mNextTime = current + mInterval;
                // 予定時刻前であれば予定時刻に送信し
                // 次の予定時刻を1間隔分進める
                } else {
                    // 遅延発行
                    sendMessageAtTime(obtainMessage(MY_MESSAGE), mNextTime);
                    // When on time, the due time moves by exactly one interval, so ticks do not
                    // drift. A tick due at 100 becomes due at 116.
                    mNextTime += mInterval;
                }
            }
        }

        return;
    }
}
