/*
 * Stand-in for the social-sharing SDK's platform (not served): a social network whose app on the
 * device posts what is shared. share hands the post to the app, which shows it with a Send button
 * (a FakeActivity screen): Send posts it and the listener hears onComplete with the post's id,
 * leaving the app without sending is onCancel. Without the app installed, or with nothing to post
 * (a video share without its url), the listener hears onError at once. getDb gives the account the
 * app is signed in with, one per platform and install.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;

import java.util.HashMap;
import java.util.UUID;

public class Platform {
    public static final int ACTION_SHARE = 9;
    public static final int SHARE_VIDEO = 6;

    private final int id;
    private final String name;
    private final String appPackage;
    private PlatformActionListener listener;

    Platform(int id, String name, String appPackage) {
        this.id = id;
        this.name = name;
        this.appPackage = appPackage;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        SharedPreferences accounts = MobSDK.getContext().getSharedPreferences("sns_accounts", 0);
        if (!accounts.contains(name)) {
            accounts.edit().putString(name, UUID.randomUUID().toString()).apply();
        }
        return new PlatformDb(accounts.getString(name, null));
    }

    public void share(final ShareParams params) {
        Context context = MobSDK.getContext();
        try {
            context.getPackageManager().getPackageInfo(appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(this, ACTION_SHARE, new Throwable(name + " is not installed"));
            return;
        }
        if (TextUtils.isEmpty(params.url) && (params.shareType == SHARE_VIDEO || TextUtils.isEmpty(params.text))) {
            listener.onError(this, ACTION_SHARE, new Throwable("nothing to post"));
            return;
        }
        new FakeActivity() {
            private boolean sent;

            @Override
            public void onCreate() {
                LinearLayout page = new LinearLayout(activity);
                page.setOrientation(LinearLayout.VERTICAL);
                page.setBackgroundColor(Color.WHITE);
                TextView post = new TextView(activity);
                post.setTextColor(Color.BLACK);
                post.setText(name + "\n" + params.title + "\n" + params.text + "\n" + params.url);
                page.addView(post);
                Button send = new Button(activity);
                send.setText("Send");
                send.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sent = true;
                        finish();
                    }
                });
                page.addView(send);
                activity.setContentView(page);
            }

            @Override
            public void onDestroy() {
                if (sent) {
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    res.put("id", UUID.randomUUID().toString());
                    listener.onComplete(Platform.this, ACTION_SHARE, res);
                } else {
                    listener.onCancel(Platform.this, ACTION_SHARE);
                }
            }
        }.show(context, null);
    }

    /** The account the platform's app is signed in with. */
    public static class PlatformDb {
        private final String userId;

        PlatformDb(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    /** What a share posts. */
    public static class ShareParams {
        private int shareType;
        private String title;
        private String text;
        private String url;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
