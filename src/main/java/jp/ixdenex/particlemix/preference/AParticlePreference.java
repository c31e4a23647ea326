/*
 * Dialog preference that edits five particle settings (size, count, speed, blast range, blast
 * power) with seek bars and saves them through MySettings only when OK is pressed. Each time the
 * dialog opens it reloads the stored values and maps each one onto a bar whose progress runs from
 * 0 to max-min. Every bar change relabels all the value texts, and cancel leaves the stored
 * settings untouched.
 */
package jp.ixdenex.particlemix.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.ixdenex.particlemix.MySettings;
import jp.ixdenex.particlemix.R;

//
// AParticleのパラメータ(サイズ、数、速度、爆発範囲、爆発力)を
// シークバーで変更するPreferenceクラス
//

public class AParticlePreference
        extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "AParticlePreference";
    private static final boolean DEBUG = false;

    // 要素数
    private static final int ITEM_NUM = 5;

    // android APIコンポーネント
    protected Context mContext;

    protected MySettings mMySettings;

    // シークバー要素
    protected SeekBar[] mSeekBar = new SeekBar[ITEM_NUM];
    protected TextView[] mTextVal = new TextView[ITEM_NUM];
    /**
     * Index order matches mSeekVal, the bar and text ids, and the setters in onDialogClosed; each
     * value stays within [mSeekMin[i], mSeekMax[i]].
     */
    protected int[] mSeekMin = {8, 1, 1, 1, 1};
    protected int[] mSeekMax = {64, 30, 20, 20, 20};
    protected int[] mSeekVal = new int[ITEM_NUM];

    public AParticlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setDialogLayoutResource(R.layout.aparticle_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        mMySettings = new MySettings(mContext);

    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // 初期値
        mSeekVal[0] = mMySettings.getAParticleSize();
        mSeekVal[1] = mMySettings.getAParticleNum();
        mSeekVal[2] = mMySettings.getAParticleSpeed();
        mSeekVal[3] = mMySettings.getAParticleBlastRange();
        mSeekVal[4] = mMySettings.getAParticleBlastPower();

        // 取得
        mSeekBar[0] = view.findViewById(R.id.seekbar_sz);
        mSeekBar[1] = view.findViewById(R.id.seekbar_nm);
        mSeekBar[2] = view.findViewById(R.id.seekbar_sp);
        mSeekBar[3] = view.findViewById(R.id.seekbar_br);
        mSeekBar[4] = view.findViewById(R.id.seekbar_bp);
        mTextVal[0] = view.findViewById(R.id.text_sz);
        mTextVal[1] = view.findViewById(R.id.text_nm);
        mTextVal[2] = view.findViewById(R.id.text_sp);
        mTextVal[3] = view.findViewById(R.id.text_br);
        mTextVal[4] = view.findViewById(R.id.text_bp);

        // シークバーの表示と変更
        final int seek_num = mSeekBar.length;
        for (int i = 0; i < seek_num; i++) {
            // The maximum is set before the progress so the progress is not clamped by the bar's
            // previous maximum. Example: size 8..64 gives a bar maximum of 56, and a stored size
            // of 20 becomes progress 12.
            mSeekBar[i].setMax(mSeekMax[i] - mSeekMin[i]);
            mSeekBar[i].setProgress(mSeekVal[i] - mSeekMin[i]);
            mSeekBar[i].setOnSeekBarChangeListener(this);
        }

        // 文字更新
        update();
    }

    //インターフェイスSeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // 現在のシークバー要素番号の値だけを変更
        final int seek_num = mSeekBar.length;
        for (int i = 0; i < seek_num; i++) {
            if (seekBar == mSeekBar[i]) {
                // Converts progress back into the setting value, e.g. progress 12 on the size bar
                // gives 8 + 12 = 20.
                mSeekVal[i] = mSeekMin[i] + progress;
                break;
            }
        }

        // All five labels are rewritten, not just the one that changed.
        update();
    }

    // 特に処理はなし
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // 特に処理はなし
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // 文字更新
    private void update() {
        for (int i = 0; i < ITEM_NUM; i++) {
            mTextVal[i].setText(String.format("%d", mSeekVal[i]));
        }
    }

    // OK時にシークバー要素を設定へ書き込み
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only OK writes; on cancel the edited values are dropped and the next open reloads them
        // from settings.
        if (positiveResult) {
            mMySettings.setAParticleSize(mSeekVal[0]);
            mMySettings.setAParticleNum(mSeekVal[1]);
            mMySettings.setAParticleSpeed(mSeekVal[2]);
            mMySettings.setAParticleBlastRange(mSeekVal[3]);
            mMySettings.setAParticleBlastPower(mSeekVal[4]);
        }
    }
}
