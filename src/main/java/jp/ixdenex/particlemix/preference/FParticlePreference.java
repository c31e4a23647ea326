/*
 * Dialog preference that edits three particle settings (size, count, viscosity) with seek bars and
 * saves them through MySettings when OK is pressed. It works like the five-value particle dialog
 * but adds a step per bar, so a bar's progress counts steps of mSeekScale above the minimum. The
 * count moves in steps of 100 and the other two in steps of 1.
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
// FParticleのパラメータ(サイズ、数、粘性)を
// シークバーで変更するPreferenceクラス
//

public class FParticlePreference
        extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "FParticlePreference";
    private static final boolean DEBUG = false;

    // android APIコンポーネント
    protected Context mContext;

    protected MySettings mMySettings;

    // 要素数
    private static final int ITEM_NUM = 3;

    // シークバー要素
    protected SeekBar[] mSeekBar = new SeekBar[ITEM_NUM];
    protected TextView[] mTextVal = new TextView[ITEM_NUM];
    protected int[] mSeekMin = {4, 100, 1};
    protected int[] mSeekMax = {16, 10000, 20};
    /**
     * Value per progress unit; only the count uses a step larger than 1.
     */
    protected int[] mSeekScale = {1, 100, 1};
    protected int[] mSeekVal = new int[ITEM_NUM];

    public FParticlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setDialogLayoutResource(R.layout.fparticle_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        mMySettings = new MySettings(mContext);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // 初期値
        mSeekVal[0] = mMySettings.getFParticleSize();
        mSeekVal[1] = mMySettings.getFParticleNum();
        mSeekVal[2] = mMySettings.getFParticleViscosity();

        // 取得
        mSeekBar[0] = view.findViewById(R.id.seekbar_sz);
        mSeekBar[1] = view.findViewById(R.id.seekbar_nm);
        mSeekBar[2] = view.findViewById(R.id.seekbar_vs);
        mTextVal[0] = view.findViewById(R.id.text_sz);
        mTextVal[1] = view.findViewById(R.id.text_nm);
        mTextVal[2] = view.findViewById(R.id.text_vs);

        // シークバーの表示と変更
        // (値はmSeekScale刻み)
        final int seek_num = mSeekBar.length;
        for (int i = 0; i < seek_num; i++) {
            // Example: count 100..10000 in steps of 100 gives a bar maximum of 99, and a stored
            // count of 2550 becomes progress 24 by integer division.
            mSeekBar[i].setMax((mSeekMax[i] - mSeekMin[i]) / mSeekScale[i]);
            mSeekBar[i]
                    .setProgress((mSeekVal[i] - mSeekMin[i]) / mSeekScale[i]);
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
                // Progress 24 maps to 100 + 100*24 = 2500, so a stored count that falls between
                // steps is rounded down once its bar moves; a bar the user never touches keeps the
                // exact stored value.
                mSeekVal[i] = mSeekMin[i] + mSeekScale[i] * progress;
                break;
            }
        }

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
    // AParticlePreferenceと同じ
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel keeps the stored settings; edits live only in mSeekVal until the next open
        // reloads it.
        if (positiveResult) {
            mMySettings.setFParticleSize(mSeekVal[0]);
            mMySettings.setFParticleNum(mSeekVal[1]);
            mMySettings.setFParticleViscosity(mSeekVal[2]);
        }
    }
}
