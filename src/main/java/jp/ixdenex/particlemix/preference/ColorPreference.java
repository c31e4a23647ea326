/*
 * Dialog preference that edits the top and bottom background colors with red, green and blue seek
 * bars, while a radio group chooses which of the two colors the bars show. Both colors are
 * unpacked from MySettings into mSeekVal each time the dialog opens, and the bars edit the row
 * selected by mSwitch. update() paints each radio button with its own color and shows the current
 * row as hex, and OK packs both rows back into opaque ARGB values.
 */
package jp.ixdenex.particlemix.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.ixdenex.particlemix.MySettings;
import jp.ixdenex.particlemix.R;

//
// 背景色(上・下の2色)変更のためのPreferenceクラス
// ラジオボタンで上下を切り替え、RGBをシークバーで変更する
// ラジオボタンの背景に現在の色を表示する
//

public class ColorPreference
        extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "ColorPreference";
    private static final boolean DEBUG = false;

    // android APIコンポーネント
    protected Context mContext;

    protected MySettings mMySettings;

    // ラジオボタン要素
    protected RadioGroup mRadioG;
    protected RadioButton[] mRadioB = new RadioButton[2];

    // シークバー要素
    protected SeekBar[] mSeekBar = new SeekBar[3];
    protected TextView[] mTextVal = new TextView[3];
    /**
     * Not reset when the dialog opens, so it reopens on the side last selected within this
     * preference instance.
     */
    protected int mSwitch = 0; // 0:上 1:下
    /**
     * Row 0 is the top color and row 1 the bottom; the columns are red, green and blue, each 0 to
     * 255.
     */
    protected int[][] mSeekVal = new int[2][3];

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setDialogLayoutResource(R.layout.color_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        mMySettings = new MySettings(mContext);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // 初期値
        int t_col = mMySettings.getBgTColor();
        // Example: a stored 0xFF336699 gives red 0x33, green 0x66 and blue 0x99; the alpha byte is
        // dropped.
        mSeekVal[0][0] = (t_col >> 16) & 0x00ff;
        mSeekVal[0][1] = (t_col >> 8) & 0x00ff;
        mSeekVal[0][2] = t_col & 0x00ff;
        int b_col = mMySettings.getBgBColor();
        mSeekVal[1][0] = (b_col >> 16) & 0x00ff;
        mSeekVal[1][1] = (b_col >> 8) & 0x00ff;
        mSeekVal[1][2] = b_col & 0x00ff;

        // 取得
        mRadioG = view.findViewById(R.id.radioGroup);
        mRadioB[0] = view.findViewById(R.id.radio_t);
        mRadioB[1] = view.findViewById(R.id.radio_b);
        mSeekBar[0] = view.findViewById(R.id.seekbar_r);
        mSeekBar[1] = view.findViewById(R.id.seekbar_g);
        mSeekBar[2] = view.findViewById(R.id.seekbar_b);
        mTextVal[0] = view.findViewById(R.id.text_val_r);
        mTextVal[1] = view.findViewById(R.id.text_val_g);
        mTextVal[2] = view.findViewById(R.id.text_val_b);

        // ラジオの表示と変更
        mRadioG.check(mSwitch == 0 ? R.id.radio_t : R.id.radio_b);
        mRadioG.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup rg, int checkedId) {
                        // mSwitch must change before the bars move. Each setProgress fires
                        // onProgressChanged, which writes into the row that mSwitch selects, so
                        // the new row is written back with its own values instead of overwriting
                        // the old row.
                        mSwitch = (checkedId == R.id.radio_t) ? 0 : 1;
                        for (int k = 0; k < 3; k++) {
                            mSeekBar[k].setProgress(mSeekVal[mSwitch][k]);
                        }
                    }
                });
        // シークバーの表示と変更
        final int seek_num = mSeekBar.length;
        for (int i = 0; i < seek_num; i++) {
            // Set before the progress because a value above the bar's default maximum of 100 would
            // otherwise be clamped.
            mSeekBar[i].setMax(255);
            mSeekBar[i].setProgress(mSeekVal[mSwitch][i]);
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
                // Only the row currently shown is edited; the other color keeps its values.
                mSeekVal[mSwitch][i] = progress;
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

    // ボタン背景色と文字更新
    private void update() {
        // ボタン
        final int box_num = mRadioB.length;
        for (int i = 0; i < box_num; i++) {
            // Each button shows its own row's color at full opacity, whichever side is selected.
            int col = 0xff000000 | (mSeekVal[i][0] << 16)
                    | (mSeekVal[i][1] << 8) | mSeekVal[i][2];
            mRadioB[i].setBackgroundColor(col);
        }
        // 文字
        final int item_num = mSeekVal[mSwitch].length;
        for (int i = 0; i < item_num; i++) {
            // Two-digit uppercase hex, e.g. 255 shows as FF and 10 as 0A.
            mTextVal[i].setText(String.format("%02X", mSeekVal[mSwitch][i]));
        }
    }

    // OK時にシークバー要素を設定へ書き込み
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // AARRGGBB
            mMySettings.setBgTColor((0x00ff0000 & (mSeekVal[0][0] << 16))
                    | (0x0000ff00 & (mSeekVal[0][1] << 8))
                    | (0x000000ff & mSeekVal[0][2]) | 0xff000000);
            mMySettings.setBgBColor((0x00ff0000 & (mSeekVal[1][0] << 16))
                    | (0x0000ff00 & (mSeekVal[1][1] << 8))
                    | (0x000000ff & mSeekVal[1][2]) | 0xff000000);
        }
    }
}
