/*
 * Dialog preference that sets the maximum FPS with a seek bar from 10 to 100 and turns the FPS
 * display on or off with a check box. Both values are loaded from MySettings each time the dialog
 * opens and are kept in mSeekVal and mCheckVal while it is shown. They are written back together,
 * and only when OK is pressed.
 */
package jp.ixdenex.particlemix.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.ixdenex.particlemix.MySettings;
import jp.ixdenex.particlemix.R;

//
// FPS変更のためのPreferenceクラス
// 最大FPSをシークバーで、FPS表示の有無をチェックボックスで変更する
//

public class FpsPreference
        extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "FpsPreference";
    private static final boolean DEBUG = false;

    // android APIコンポーネント
    protected Context mContext;

    protected MySettings mMySettings;

    // シークバー要素
    protected SeekBar mSeekBar;
    protected TextView mText;
    protected CheckBox mCheck;
    protected int mSeekMin = 10;
    protected int mSeekMax = 100;
    protected int mSeekVal;
    protected boolean mCheckVal;

    public FpsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setDialogLayoutResource(R.layout.fps_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        mMySettings = new MySettings(mContext);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // 初期値
        mSeekVal = mMySettings.getFpsMax();
        mCheckVal = mMySettings.getFpsShow();

        // 取得
        mSeekBar = view.findViewById(R.id.seekbar);
        mText = view.findViewById(R.id.text);
        mCheck = view.findViewById(R.id.checkbox);

        // シークバーの表示と変更と
        // スイッチ値の変更リスナ定義
        mSeekBar.setMax(mSeekMax - mSeekMin);
        mSeekBar.setProgress(mSeekVal - mSeekMin);
        mSeekBar.setOnSeekBarChangeListener(this);
        mCheck.setChecked(mCheckVal);
        mCheck.setOnCheckedChangeListener(this);

        // 文字更新
        update();
    }

    //インターフェイスSeekBar.OnSeekBarChangeListener
    //(AParticlePreferenceと同じ)
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Progress 50 maps back to 60.
        mSeekVal = mSeekMin + progress;
        update();
    }

    // 特に処理はなし(同)
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // 特に処理はなし(同)
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // スイッチ値の変更
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Only the field changes here; the setting itself is written on OK.
        mCheckVal = isChecked;
    }

    // 文字更新
    private void update() {
        mText.setText(String.format("%d", mSeekVal));
    }

    // OK時にシークバー要素を設定へ書き込み
    // AParticlePreferenceと同じ
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Both values are written together, and neither is written on cancel.
        if (positiveResult) {
            mMySettings.setFpsMax(mSeekVal);
            mMySettings.setFpsShow(mCheckVal);
        }
    }
}
