/*
 * Preference row that shows a thumbnail of the background image taken from MySettings. The image
 * view is looked up and filled on each bind, and updateImage() refreshes the thumbnail in the last
 * bound view.
 */
package jp.ixdenex.particlemix.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.ixdenex.particlemix.MySettings;
import jp.ixdenex.particlemix.R;

//
// ImageListPreferenceクラス
// MySettingsから取得した背景画像のサムネイルを表示する
//

public class ImageListPreference extends Preference {
    private static final String TAG = "ImageListPreference";
    private static final boolean DEBUG = false;

    protected MySettings mMySettings;

    // サムネイル表示用のImageView
    protected ImageView mImage = null;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMySettings = new MySettings(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        mImage = view.findViewById(R.id.image_list_image);

        mImage.setImageBitmap(mMySettings.getBgImageThumbnail());
    }

    // 画像変更
    public void updateImage() {
        // Before the first bind there is no view yet, so nothing happens; the next bind loads the
        // thumbnail itself.
        if (mImage != null) {
            mImage.setImageBitmap(mMySettings.getBgImageThumbnail());
        }
    }
}
