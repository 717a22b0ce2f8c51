/*
 * Shows a bottom share menu that reveals one button for each of four target apps found installed
 * and sends the caller's text, or a default string, plus a snapshot file to the chosen app.
 * isNeedShow must run before the menu is useful: it makes the buttons visible, attaches their
 * click handlers and sets the shared snapshot path that those handlers read when clicked. Each
 * click either builds an explicit ACTION_SEND intent through invokeShareApp or
 * shareAppJustForSina, or posts a message to the host StickHero activity, and then asks the
 * registered listener to close the menu.
 */
package cn.solrelin.stickhero;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sugargame.cgyx.mi.R;

import java.io.File;
import java.util.List;

public class ShareLayout extends RelativeLayout
{
     
    /**
     * Host context; isNeedShow and one click handler cast it to StickHero, so this view must be
     * created by that activity.
     */
    private Context mContext;
    
    /**
     * Set by initView; startInAnim animates this layout, so initView has to run first.
     */
    private LinearLayout mAnimLayout;
    
    public final static String     TWITTER_PKG         = "com.twitter.android";
    
    public final static String     FACEBOOK_PKG        = "com.facebook.katana";
    
    public final static String     WEIBO_PKG           = "com.sina.weibo";
    
    public final static String     WEIXIN_PKG          = "com.tencent.mm";
    
    /**
     * Static, so every instance and recycleSnapshot share one snapshot path; isNeedShow assigns it
     * only when at least one target app is installed.
     */
    private static String mPicPath = "";
    
    /**
     * Deletes whatever file mPicPath currently names, if it exists; the path itself is left
     * unchanged.
     */
    public static void recycleSnapshot()
    {
    	File f = new File(mPicPath);
    	if (f.exists() ){
    		f.delete();
    	}
    }
    
    public interface OnShareOperListener
    {
        void onClose();
    }
    
    /**
     * Layout-inflation constructor: it inflates and wires the cancel button but, unlike the
     * one-argument constructor, plays no entry animation.
     */
    public ShareLayout(Context context, AttributeSet as)
    {
        super(context, as);
        mContext = context;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.share_layout, this);
        
        initView();
    }
    
    public ShareLayout(Context context)
    {
        super(context, null);
        mContext = context;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.share_layout, this);
        initView();
        startInAnim();
        
    }
    
    // 分享指定的内容
    private String mSpecialContent = "";
    /**
     * Click handlers fall back to the main_share_content string whenever this is empty, so passing
     * "" restores the default text.
     */
    public void setSpecialContent(String content){
    	mSpecialContent = content;
    }
    
    /**
     * Returns true if any of the four target packages is installed, showing and wiring only those
     * buttons; with none installed nothing is changed and false is returned. Calling it again
     * re-attaches fresh listeners to the same buttons.
     */
    public boolean isNeedShow(View snapView)
    {
        boolean ret = false;
        
        // TWITTER
        if(Commons.isHasPackage(mContext, TWITTER_PKG))
        {
            ret = true;
            ImageView twitterView = findViewById(R.id.btn_twitter);
            twitterView.setVisibility(View.VISIBLE);
            
            // The listener reads mSpecialContent and mPicPath when clicked, not when attached, so
            // it picks up the path assigned at the end of this method and any later
            // setSpecialContent call.
            twitterView.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    invokeShareApp(mContext,
                                   TWITTER_PKG,
                                   mContext.getString(R.string.share_title),
                                   (TextUtils.isEmpty(mSpecialContent) ? mContext.getString(R.string.main_share_content) : mSpecialContent),
                                   mPicPath);
                    closeMySelf();
                }
            });
        }
        
        // 新浪微博
        if(Commons.isHasPackage(mContext, WEIBO_PKG))
        {
            ret = true;
            View weiboView = findViewById(R.id.btn_weibo);
            weiboView.setVisibility(View.VISIBLE);
            
            weiboView.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    shareAppJustForSina(mContext,
                                        mContext.getString(R.string.share_title),
                                        (TextUtils.isEmpty(mSpecialContent) ? mContext.getString(R.string.main_share_content) : mSpecialContent),
                                        Uri.parse("file://" + mPicPath));
                    closeMySelf();
                }
            });
        }
        
        // WEIXIN
        if(Commons.isHasPackage(mContext, WEIXIN_PKG))
        {
            ret = true;
            View weixinView = findViewById(R.id.btn_weixin);
            weixinView.setVisibility(View.VISIBLE);
            
            weixinView.setOnClickListener(new OnClickListener()
            {
                
                // This button shares nothing itself: it posts message 1001 to the host activity's
                // handler and closes the menu.
                @Override
                public void onClick(View v)
                {
                    ((StickHero) mContext).handler.sendEmptyMessage(1001);
                    closeMySelf();
                }
            });
        }
        
        // facebook
        if(Commons.isHasPackage(mContext, FACEBOOK_PKG))
        {
            ret = true;
            View facebookView = findViewById(R.id.btn_facebook);
            facebookView.setVisibility(View.VISIBLE);
            
            facebookView.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    invokeShareApp(mContext,
                                   FACEBOOK_PKG,
                                   mContext.getString(R.string.share_title),
                                   (TextUtils.isEmpty(mSpecialContent) ? mContext.getString(R.string.main_share_content) : mSpecialContent),
                                   mPicPath);
                    closeMySelf();
                }
            });
        }
        
        // Reached with ret true when at least one button was revealed; message 300 goes to the
        // host handler and then the fixed snapshot path is stored for the click handlers.
        if (ret){
        	((StickHero)mContext).handler.sendEmptyMessage(300);
        	mPicPath = "/sdcard/tmpshare.png";
        }
        	
        return ret;
    }
    
    // 分享截图的路径
    private static String getSnapPath()
    {
        // Delegates to CameraUtils with the argument 1001; nothing in this class calls it.
        return CameraUtils.getShareSnapPath(1001);
    }
    
    // 弹出入动画
    private void startInAnim()
    {
        // Plays the share_menu_in animation on the content layout only, not on the whole view.
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.share_menu_in);
        mAnimLayout.startAnimation(anim);
    }

    /**
     * 初始化
     */
    private void initView()
    {
        mAnimLayout = findViewById(R.id.share_content_layout);
        View cancelView = findViewById(R.id.tv_cancel);
        // Cancel does not hide the view; it only notifies the listener, like every share click.
        cancelView.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                closeMySelf();
            }
        });
        
    }
    
    /**
     * Does nothing when no listener is set, so removing or hiding the menu is the listener owner's
     * job.
     */
    private void closeMySelf()
    {
        if(mOnOperListener != null)
        {
            mOnOperListener.onClose();
        }
    }
    
    private OnShareOperListener mOnOperListener = null;
    
    public void setOnOperListener(OnShareOperListener l)
    {
        mOnOperListener = l;
    }
    
    /**
     * Gives the view AbsListView layout params (full width, wrap height) only when it is not
     * already visible, so repeated calls do not reset its params.
     */
    public void show()
    {
        if(getVisibility() != View.VISIBLE)
        {
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,
                                                         LayoutParams.WRAP_CONTENT));
            this.setVisibility(View.VISIBLE);
        }
    }
    
    public void hide()
    {
        if(getVisibility() != View.GONE)
        {
            // Collapses the height to 1 pixel as well as setting GONE.
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, 1));
            this.setVisibility(View.GONE);
        }
    }
    
    /**
     * 分享到新浪微博
     * 
     * @param context
     * @param title
     *            分享的长标题
     * @param desc
     *            描述
     * @param picUri
     *            图片的路径的Uri
     * @return 是否能发送
     */
    public static boolean shareAppJustForSina(Context context,
                                              String title,
                                              String desc,
                                              Uri picUri)
    {
        // A null context gives false before anything is resolved.
        if(context == null)
        {
            return false;
        }
        boolean canSend = false;
        boolean hasPic = false;
        // Only the Uri's string form is checked here; the file it points to is not tested.
        if(picUri != null && !TextUtils.isEmpty(picUri.toString()))
        {
            hasPic = true;
        }
        
        try
        {
            PackageManager pm = context.getPackageManager();
            // A null launch intent means the package is not installed or has no launcher entry, so
            // the method returns false.
            Intent its = pm.getLaunchIntentForPackage(WEIBO_PKG);
            if(its != null)
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                
                
                
                // The MIME type must be set before queryIntentActivities, because matching uses
                // it: an app that only takes images will not match a text/plain query.
                if(hasPic)
                {
                    intent.setType("image/*");
                }
                else
                {
                    intent.setType("text/plain");
                }
                
                List<ResolveInfo> reInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                ResolveInfo ri = null;
                // Takes the first activity of the target package that accepts the send, comparing
                // package names without case.
                for(ResolveInfo rinfo : reInfo)
                {
                    if(rinfo.activityInfo.packageName.equalsIgnoreCase(WEIBO_PKG))
                    {
                        ri = rinfo;
                        break;
                    }
                }
                
                if(ri != null)
                {
                    ComponentName comp = new ComponentName(ri.activityInfo.packageName,
                                                           ri.activityInfo.name);
                    
                    // An explicit component sends the intent straight to that activity, so no
                    // chooser is shown.
                    intent.setComponent(comp);
                    
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, desc);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    if(hasPic)
                    {
                        intent.putExtra(Intent.EXTRA_STREAM, picUri);
                    }
                     
                    Commons.startActivity(context, intent);
                    // Only set after Commons.startActivity returns; an exception anywhere above is
                    // printed and leaves the result false.
                    canSend = true;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return canSend;
    }
    
    /**
     * 分享截图到微信朋友圈
     * 
     * @param context
     * @param picPath
     *            未使用，总是分享 /sdcard/tmpshare.png
     * @param content
     *            内容描述
     */
    public static void shareToTimeLine(Context context,
                                                 String picPath,
                                                 String content)
    {
        // Does nothing when Commons.checkFile returns null for the fixed path; no error is
        // reported to the caller.
        File checkedFile = Commons.checkFile("/sdcard/tmpshare.png");
        if (checkedFile != null){
        	   Intent my_intent = new Intent();
               // The target activity is named directly rather than found by a query, so nothing
               // checks beforehand that it exists or accepts the intent.
               ComponentName comp = new ComponentName(WEIXIN_PKG,
                                                      "com.tencent.mm.ui.tools.ShareToTimeLineUI");
               my_intent.setComponent(comp);
               my_intent.setAction(Intent.ACTION_SEND);
               my_intent.setType("image/*");
               my_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
               my_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(checkedFile));
               my_intent.putExtra(Intent.EXTRA_TEXT, content);
               Commons.startActivity(context, my_intent);
        }
     
    }
    
    /**
     * 分享指定应用
     * 
     * @param context
     * @param title
     *            分享内容的标题
     * @param desc
     *            内容描述
     * @return 是否能发送
     */
    public static boolean invokeShareApp(Context context,
                                         String pkgName,
                                         String title,
                                         String desc,
                                         String picPath)
    {
        // Same flow as shareAppJustForSina, but for any package and with a file path checked
        // through Commons.checkFile instead of a Uri. Example: a null pkgName returns false at
        // once; an installed package whose activities do not take ACTION_SEND also returns false.
        if(context == null || pkgName == null)
        {
            return false;
        }
        boolean canSend = false;
        boolean hasPic = false;
        File checkedFile = Commons.checkFile(picPath);
        if(checkedFile != null)
        {
            hasPic = true;
        }
        
        try
        {
            PackageManager pm = context.getPackageManager();
            Intent its = pm.getLaunchIntentForPackage(pkgName);
            if(its != null)
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                
                if(hasPic)
                {
                    intent.setType("image/*");
                }
                else
                {
                    intent.setType("text/plain");
                }
                
                List<ResolveInfo> reInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                ResolveInfo ri = null;
                for(ResolveInfo rinfo : reInfo)
                {
                    if(rinfo.activityInfo.packageName.equalsIgnoreCase(pkgName))
                    {
                        ri = rinfo;
                        break;
                    }
                }
                
                if(ri != null)
                {
                    ComponentName comp = new ComponentName(ri.activityInfo.packageName,
                                                           ri.activityInfo.name);
                    
                    intent.setComponent(comp);
                    
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, desc);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    if(hasPic)
                    {
                        // The stream Uri is rebuilt from the raw picPath argument, not from the
                        // File returned by checkFile.
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + picPath));
                    }
                    
                    Commons.startActivity(context, intent);
                    canSend = true;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return canSend;
    }
    
}
