/*
 * Builds a centered, titleless confirm-or-alert dialog whose message and two buttons are filled
 * from a layout resolved by name at runtime. The constructors are private, so callers configure a
 * Builder. Its create copies every stored setting into a new dialog and calls initView last,
 * because initView reads those fields once to fill the views. show then sets centered wrap-content
 * window attributes before displaying. Any text not supplied falls back to string resources looked
 * up by name.
 */
package com.fennolor.sdk.plugin;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.log.ZLLog;

public class SDKAlertDialog extends Dialog {
    private Context mContext;
    private CharSequence mMessage;
    private int mResId;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private View.OnClickListener mNegativeButtonListener;
    private View.OnClickListener mPositiveButtonListener;
    /**
     * CONFIRM shows both buttons, while ALERT hides the negative one in initView; CONFIRM is the
     * default.
     */
    private AlertTypeValue mType = AlertTypeValue.CONFIRM;
    private View mCustomContentView;
    
    public static enum AlertTypeValue {
    	CONFIRM, ALERT
    }
    
	private SDKAlertDialog(Context context) {
		super(context);
		// requestWindowFeature must run before any content is set, so both base constructors call
		// it here, ahead of initView's setContentView; the type-taking constructors chain to them.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
	}
	
	private SDKAlertDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
	}
	
	private SDKAlertDialog(Context context, AlertTypeValue typeValue) {
		this(context);
		mType = typeValue;
	}
	
	private SDKAlertDialog(Context context, int theme, AlertTypeValue typeValue) {
		this(context,theme);
		mType = typeValue;
	}
	
    /**
     * Resolves a resource id by name and type in the app's own package; getIdentifier returns 0
     * when nothing matches, and getString(0) then throws Resources.NotFoundException.
     */
    private int getResId(String resName, String resType){
        return mContext.getResources().getIdentifier(resName, resType,  mContext.getPackageName());
	}
    
	/** 设置对话框图标资源
	 */
	public void setIcon(int resId) {
		mResId = resId;
	}

	/** 设置对话框消息文本
	 */
	public void setMessage(CharSequence message) {
		mMessage = message;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/** 设置确认按钮文本和监听
	 */
	public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
		mPositiveButtonText = text;
		mPositiveButtonListener = listener;
	}
	
	/**
	 * 设置取消按钮文本和监听
	 */
	public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
		mNegativeButtonText = text;
		mNegativeButtonListener =listener;
	}
	
	/** 设置对话框的自定义内容
	 */
	public void setCustomContentView(View view){
		mCustomContentView = view;
	}
	
	/**
	 * 初始化视图
	 */
	public void initView(int layoutId){
		View view = LayoutInflater.from(mContext).inflate(layoutId,null);
        TextView textView = view.findViewById(FennoLorSDK.getResourceId("text_msg"));
        Button sure = view.findViewById(FennoLorSDK.getResourceId("button_positive"));
        Button cancel = view.findViewById(FennoLorSDK.getResourceId("button_negative"));
        // In ALERT mode the negative button is hidden and the positive one loses its left margin;
        // the cast requires the positive button's layout params to be LinearLayout.LayoutParams.
        if (this.mType==AlertTypeValue.ALERT) {
        	cancel.setVisibility(View.GONE);
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)sure.getLayoutParams();
        	params.leftMargin = 0;
        }

        Resources resource = mContext.getResources();
        //消息内容文本
        if (textView != null){
        	// Only a null message triggers the lib_alert_dialog_msg default, and an empty
        	// CharSequence is shown as is; the button texts below follow the same rule.
        	if(mMessage != null){
        		textView.setText(mMessage);
        	}else {
        		textView.setText(resource.getString(this.getResId("lib_alert_dialog_msg", "string")));
        	}
        		
        }
        //确认按钮
        if (sure != null){
        	if(mPositiveButtonText != null){
        		sure.setText(mPositiveButtonText);
        	}else{
        		sure.setText(resource.getString(this.getResId("lib_alert_dialog_positive_text", "string")));
        	}
        	// Each button handler runs the caller's listener first, if one is set, and then always
        	// dismisses, so a listener cannot keep the dialog open.
        	sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPositiveButtonListener != null)
						mPositiveButtonListener.onClick(v);
        			dismiss();
				}
			});
        }

        //取消按钮
        if (cancel != null){
        	if(mNegativeButtonText != null){
        		cancel.setText(mNegativeButtonText);
        	}else{
        		cancel.setText(resource.getString(this.getResId("lib_alert_dialog_negative_text", "string")));
        	}
        	cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					if (mNegativeButtonListener != null)
						mNegativeButtonListener.onClick(v);
        			dismiss();
				}
			});
        }
        
        //自定义视图
        if(mCustomContentView != null){
            setContentView(mCustomContentView);
        }else{
        	setContentView(view);
        }
        
        ZLLog.getInstance().d("SDKAlertDialog initView");
	}
	
	@Override
	public void show() {
		// Gravity and size are applied on every show and override the theme's values, keeping the
		// dialog centered and sized to its content.
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.gravity = Gravity.CENTER;
		
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
		ZLLog.getInstance().d("SDKAlertDialog show Dilag!");
		super.show();
	}

	/**
	 * Collects settings without creating any view; nothing is built until create or show is
	 * called.
	 */
	public static class Builder {
		private Context mContext;
		private CharSequence mMessage;
	    private int mResId;
	    private CharSequence mPositiveText;
	    private CharSequence mNegativeText;
	    private View.OnClickListener mNegativeListener;
	    private View.OnClickListener mPositiveListener;
	    /**
	     * Zero, the default, means no theme or layout id was given; create picks the unthemed
	     * constructor and the library layout for it.
	     */
	    private int mResStyleId;
	    private AlertTypeValue mAlertTypeValue = AlertTypeValue.CONFIRM;
	    private View mCustomContentView;
	    
	    public Builder(Context context){
	    	mContext = context;
	    }
	    
	    public Builder(Context context, int resStyleId){
	    	mContext = context;
	    	mResStyleId = resStyleId;
	    }
	    
	    /** 设置对话框消息文本
	     */
	    public Builder setAlertMessage(CharSequence message){
	    	mMessage = message;
	    	return this;
	    }
	    
		/** 设置对话框图标资源
		 */
	    public Builder setIcon(int resId) {
	    	mResId = resId;
	    	return this;
	    }
	    
		/** 设置确认按钮文本和监听
		 */
	    public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
	    	mPositiveText = text;
	    	mPositiveListener = listener;
	    	return this;
	    }
	    
		/**
		 * 设置取消按钮文本和监听
		 */
	    public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
	    	mNegativeText = text;
	    	mNegativeListener =listener;
	    	return this;
	    }
	    
	    public Builder setTypeValue(AlertTypeValue typeValue) {
	    	mAlertTypeValue = typeValue;
	    	return this;
	    }
	    
		public SDKAlertDialog create(){
	    	SDKAlertDialog dialog = null;
	    	
	    	// A style id above 0 selects the themed constructor. The same id is also passed to
	    	// initView as the layout; without one, initView inflates the SDK's lib_alert_dialog.
	    	if(mResStyleId > 0)
	    		dialog = new SDKAlertDialog(mContext, mResStyleId, mAlertTypeValue);
	    	else
	    		dialog = new SDKAlertDialog(mContext, mAlertTypeValue);
	    
	    	dialog.setIcon(mResId);
	    	dialog.setMessage(mMessage);
	    	// Touches outside the dialog do not cancel it; key presses still go through Dialog's
	    	// default handling via onKeyDown.
	    	dialog.setCanceledOnTouchOutside(false);
	    	dialog.setNegativeButton(mNegativeText,mNegativeListener);
	    	dialog.setPositiveButton(mPositiveText,mPositiveListener);
	    	dialog.setCustomContentView(mCustomContentView);
	    	dialog.initView(mResStyleId > 0 ? mResStyleId : dialog.getResId("lib_alert_dialog", "layout"));
	    	return dialog;
	    }
		
		/**
		 * Every call builds a fresh dialog from the current settings, so calling show twice gives
		 * two separate dialogs.
		 */
		public SDKAlertDialog show(){
			SDKAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
		
		public void dismiss(){
			create().dismiss();
		}

		/** 设置对话框的自定义内容
		 */
		public void setCustomContentView(View view){
			mCustomContentView = view;
		}
	}
}
