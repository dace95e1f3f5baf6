/*
 * Builds an overlay from a layout and offers methods that show or hide its parts: a toast panel, a
 * colored shader, an error view and a banner. Each show or hide call posts its change to the
 * target view's queue, so the change runs later on the UI thread rather than at once. Showing the
 * toast or the error view also hides the banner. Tapping the banner reads the shared banner model
 * and opens either an app link or a web link, depending on whether one package is installed.
 */
package com.baidu.pano.platform.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lbsapi.model.BannerModel;
import com.baidu.lbsapi.panoramaview.R;
import com.baidu.pano.platform.util.AppCheckUtil;
import com.baidu.pano.platform.util.ParamUtil;

public class HelperView {
    /**
     * onBannerViewClick checks whether this package is installed to choose between the app URL and
     * the web URL.
     */
    private static final String PACKAGE_NAME = "com.baidu.BaiduMap";
    private final View mRootView;
    private final TextView mBannerView;
    private final View mShaderView;
    private View mToastLayout;
    private ImageView mToastImage;
    private final TextView mToastView;
    private TextView mErrorView;
    
    public HelperView(final Context context) {
        // Any lookup below yields null if the layout lacks that id, and the null checks here and
        // in the reset methods then skip that part.
        mRootView = View.inflate(context, R.layout.pano_sdk_helper_view, null);
        mShaderView = mRootView.findViewById(R.id.shader_view);
        mBannerView = (TextView) mRootView.findViewById(R.id.banner_view);
        mToastLayout = mRootView.findViewById(R.id.toast_layout);
        mToastImage = (ImageView) mRootView.findViewById(R.id.toast_image);
        mErrorView = (TextView) mRootView.findViewById(R.id.error);
        if (mBannerView != null) {
            mBannerView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onBannerViewClick(context);
                }
            });
        }
        if (mErrorView != null) {
            mErrorView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Consumes clicks so they do not reach the views below
                }
            });
        }
        mToastView = (TextView) mRootView.findViewById(R.id.toast_view);
    }

    public View getRootView() {
        return mRootView;
    }
    
    /**
     * Passing false for shouldShow only hides the panel. isError picks the error image and
     * request-failure text, and otherwise the key-error image and its text. Only mToastLayout is
     * null-checked, not the image or text view.
     */
    public void resetToastView(final boolean shouldShow, final boolean isError) {
    	if (mToastLayout != null) {
    	    mToastLayout.post(new Runnable() {
                
                @Override
                public void run() {
                    // Raising the toast puts it above its siblings. The banner hide below is
                    // posted as a further runnable, so it runs after this one.
                    mToastLayout.bringToFront();
                    mToastLayout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                    if(shouldShow) {
                    	resetBannerView(false);
                    	if (isError) {
                    		mToastImage.setImageResource(R.drawable.pano_sdk_error_toast_image);
                    		mToastView.setText("\u62b1\u6b49\uff0c\u8bf7\u6c42\u5931\u8d25");
                    	}else {
    						mToastView.setText("\u672a\u8ba4\u8bc1key");
                    		mToastImage.setImageResource(R.drawable.pano_sdk_invalidate_error);
						}
                    }
                }
            });
		   }
    }
    
    /**
     * The color is applied only when showing, so hiding keeps the last background for the next
     * show.
     */
    public void resetShaderView(final boolean shouldShow, final int color) {
        if (mShaderView != null) {
            mShaderView.post(new Runnable() {
                
                @Override
                public void run() {
                    mShaderView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                    if(shouldShow) {
                        mShaderView.setBackgroundColor(color);
                    }
                }
            });
        }
    }
    
    public void resetErrorView(final boolean shouldShow) {
    	if (mErrorView != null) {
    		mErrorView.post(new Runnable() {
    			
    			@Override
    			public void run() {
    				// The banner is hidden so it does not sit over the error view.
    				mErrorView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    				if(shouldShow) {
    					resetBannerView(false);
                    }
    			}
    		});
		}
    }
    
    public void resetBannerView(final boolean shouldShow) {
        if (mBannerView != null) {
            mBannerView.post(new Runnable() {
                
                @Override
                public void run() {
                    // Raising the banner puts it above the shader and other siblings even when it
                    // is being hidden.
                    mBannerView.bringToFront();
                    mBannerView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
    
    private void onBannerViewClick(Context context) {
        BannerModel bannerModel = ParamUtil.getBannerModel();
        // Without a model or either URL there is nothing to open, so the tap does nothing.
        if (bannerModel == null || bannerModel.getBannerApp() == null || bannerModel.getBannerH5() == null) {
            return;
        }
        String appUrl, h5Url;
        if (bannerModel.isNeedReplace()) {
            // String.replace swaps every occurrence of the replace-fields text for the pid. For
            // example, "a?p={f}" with fields "{f}" and pid "12" becomes "a?p=12".
            appUrl = bannerModel.getBannerApp().replace(bannerModel.getReplaceFields(), ParamUtil.getPid());
            h5Url = bannerModel.getBannerH5().replace(bannerModel.getReplaceFields(), ParamUtil.getPid());
        }else {
            appUrl = bannerModel.getBannerApp();
            h5Url = bannerModel.getBannerH5();
        }
        Intent intent;
        if(AppCheckUtil.checkAppInstalled(context, PACKAGE_NAME)) {
            // The app intent carries only the URI and no action, so the system resolves it by its
            // data.
            intent = new Intent();
            intent.setData(Uri.parse(appUrl));
        }else {
            Uri uri = Uri.parse(h5Url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // startActivity throws if no activity handles the intent, and nothing here catches that.
        context.startActivity(intent);
    }
}
