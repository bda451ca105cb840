/*
 * Share action that looks at its Actions value to choose one QrDogSocial method and passes it the
 * first list element. toString gives the matching menu label. In perform, an Actions value other
 * than the four listed does nothing. In toString, any value that is not Facebook, Twitter or Sina
 * Weibo gets the Tencent Weibo label.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;

import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.QrDogSocial;

/**
 * Shares the first list element on the social network that the action names, through its app when
 * installed or its web share page otherwise.
 */
public class ShareOnSocial implements IAction {
	private final Context context;
	private final Actions action;

	public ShareOnSocial(Context context, Actions action) {
		this.context = context;
		this.action = action;
	}

	@Override
	public void perform(Object arg) {
		if (arg != null) {
			List<String> list = (List<String>) arg;
			// An empty list shares nothing.
			if (list.size() > 0) {
				String url = list.get(0);
				switch (action) {
					case SHARE_ON_FACEBOOK:
						QrDogSocial.shareOnFacebook(context, url);
						break;
					case SHARE_ON_TWITTER:
						QrDogSocial.shareOnTwitter(context, url);
						break;
					case SHARE_ON_SINAWEIBO:
						QrDogSocial.shareOnWeibo(context, url);
						break;
					case SHARE_ON_TENCENTWEIBO:
						QrDogSocial.shareOnQq(context, url);
						break;
				}
			}
		}
	}

	@Override
	public String toString() {
		switch (action) {
			case SHARE_ON_FACEBOOK:
				return context.getResources().getString(R.string.share_on_facebook);
			case SHARE_ON_TWITTER:
				return context.getResources().getString(R.string.share_on_twitter);
			case SHARE_ON_SINAWEIBO:
				return context.getResources().getString(R.string.action_share_on_sina_weibo);
			default:
				return context.getResources().getString(R.string.action_share_on_tencent_weibo);
		}
	}
}
