/*
 * Static helpers that load bitmaps and XML drawables from the app's assets and give buttons,
 * layouts and edit texts rounded GradientDrawable backgrounds. Both button styles get the same
 * flat look: elevation and the state animator are removed, and a touch listener dims the button
 * while it is pressed. Every helper builds a new drawable per call, so no two views share a
 * background instance.
 */
package crash.liuyao.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UIUtil {
	/**
	 * Returns null when the asset cannot be opened or read; BitmapFactory.decodeStream also
	 * returns null when the bytes are not a decodable image.
	 */
	public static Bitmap getBitmapFromAssets(Context context, String fileName) {
		try {
			AssetManager assetManager = context.getAssets();
			InputStream is = assetManager.open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Drawable loadDrawableFromAssets(Context context,
			String fileName) {
		// try-with-resources closes the stream on every path; the asset must be an XML drawable,
		// and a read or parse failure returns null.
		try (InputStream is = context.getAssets().open(fileName)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			return Drawable.createFromXml(context.getResources(), parser);
		} catch (IOException | XmlPullParserException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void createGreenButton(android.widget.Button button) {
		button.setTextColor(Color.WHITE);
		// Padding is in raw pixels, not dp, so it takes up less physical space on denser screens.
		button.setPadding(32, 16, 32, 16);
		// 移除按钮阴影，避免点击时浮动
		button.setElevation(0f);
		button.setStateListAnimator(null);
		// 使用圆角边框样式，与输入框保持一致
		button.setBackground(getGreenRoundedDrawable());

		// 添加触摸反馈效果，替代阴影浮动效果
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Alpha drops to 0.7 on press and returns to 1.0 on release or cancel;
					// returning false leaves the touch to the button, so its click still fires.
					v.setAlpha(0.7f);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1.0f);
				}
				return false;
			}
		});
	}

	public static void createWhiteButton(Button button) {
		// Same flat setup as the green button, but the text color is not changed, so the button
		// keeps its current text color.
		button.setPadding(32, 16, 32, 16);
		button.setElevation(0f);
		button.setStateListAnimator(null);
		// 使用圆角边框样式，与输入框保持一致
		button.setBackground(getWhiteRoundedDrawable());

		// 添加触摸反馈效果，替代阴影浮动效果
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.7f);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1.0f);
				}
				return false;
			}
		});
	}

	public static void setWhiteBackground(View layout) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(Color.WHITE);
		// Radius 20 is in pixels.
		gradientDrawable.setCornerRadius(20);
		layout.setBackground(gradientDrawable);
	}

	private static GradientDrawable getGreenRoundedDrawable() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.parseColor("#33B476"));
		drawable.setCornerRadius(16f);
		return drawable;
	}

	private static GradientDrawable getWhiteRoundedDrawable() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.parseColor("#FFFFFFFF"));
		drawable.setCornerRadius(16f);
		return drawable;
	}

	/**
	 * 将dp转换为px
	 */
	private static int dpToPx(Context context, float dp) {
		// Truncates toward zero rather than rounding: 12 dp at density 2.625 is 31.5 and becomes
		// 31.
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 将EditText设为圆角边框样式
	 */
	public static void applyRoundedEditText(View editText) {
		// 创建带描边的圆角背景
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.WHITE);
		drawable.setCornerRadius(16f);
		// The stroke width of 2 is in pixels, while the padding below is 16 dp horizontal and 12
		// dp vertical, converted for the view's own display.
		drawable.setStroke(2, Color.parseColor("#E0E0E0"));

		// 设置背景和内边距
		editText.setBackground(drawable);
		editText.setPadding(dpToPx(editText.getContext(), 16), dpToPx(editText.getContext(), 12),
				dpToPx(editText.getContext(), 16), dpToPx(editText.getContext(), 12));
	}

}
