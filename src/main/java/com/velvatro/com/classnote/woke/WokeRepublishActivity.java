/*
 * Lets the user enter a web page address, fetches that page's news content through
 * NewsDetailReplyViewModel, previews it in a WebView, and then hands an editable title, the
 * content and its source to WokePostActivity. The single next button does both steps. While
 * hasUrlContent is false it fetches; after a successful fetch it instead checks the title and
 * opens the post screen. The fetched content and source are kept in fields between the two clicks.
 * A static reference to the running instance is set in onCreate and cleared in onDestroy.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WokeRepublishActivity extends BaseActivity {

    ImageView imgBack;
    LinearLayout lineContent;
    EditText editUrl;
    EditText editTitle;
    Button next;
    WebView newsContent;
    NewsDetailReplyViewModel newsDetailReplyViewModel;
    /**
     * Selects which step the next button runs. It is set to true only after a successful fetch and
     * is never reset, so the address cannot be fetched again on this screen.
     */
    Boolean hasUrlContent = false;

    /**
     * Emoji-encoded page content passed on to WokePostActivity; it stays empty until a fetch
     * succeeds.
     */
    String htmlContent = "";
    TextView tip;
    /**
     * Holds the running activity between onCreate and onDestroy, and is null otherwise.
     */
    public static WokeRepublishActivity instance = null;
    String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_re_publish);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        instance = this;
        initView();
    }

    private void initView() {

        this.imgBack =  findViewById(R.id.img_search_back);
        this.lineContent = findViewById(R.id.line_content);
        this.editUrl = findViewById(R.id.edit_url);
        this.editTitle = findViewById(R.id.edit_title);
        this.next = findViewById(R.id.next);
        this.tip = findViewById(R.id.tip);
        this.newsContent = findViewById(R.id.newsContent);
        newsContent.getSettings().setDefaultTextEncodingName("UTF -8");
        final WokeRepublishActivity activity = this;

        //返回键监听
        imgBack.setOnClickListener((View v) -> {
            activity.finish();
        });

        //下一步
        next.setOnClickListener(v -> {

            // First step: check the address and fetch the page.
            if (hasUrlContent == false) {

                // The dialog is shown before the address is checked, so the rejection path below
                // must dismiss it before returning.
                activity.showDialog();
                String urlContent = activity.editUrl.getText().toString();

                // This is a substring test, so any text that contains either scheme passes and is
                // sent as typed.
                if (!urlContent.contains("https://") && !urlContent.contains("http://")) {
                    activity.dismissDialog();
                    Toast.makeText(activity, "请输入http或https开头的完整url", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Every result, success or failure, closes the progress dialog first; only a
                // SUCCESS status moves the screen to the second step.
                activity.newsDetailReplyViewModel.getUrlContent(urlContent).observe(activity, urlContentResource -> {
                    activity.dismissDialog();
                    if (urlContentResource.status == Status.SUCCESS) {
                        News news = urlContentResource.data;

                        //移除标题的特殊字符
                        String tempTitle = news.title;

                        // Removes ASCII spaces, then deletes tags that have no attributes. For
                        // example, "<b>Hi</b> there" becomes "Hithere". A tag with attributes such
                        // as <a href=x> becomes <ahref=x> and is kept.
                        String replay = tempTitle.replace(" ","");
                        replay =Pattern.compile("<\\s*/?\\s*[a-zA-Z]+\\s*>").matcher(replay).replaceAll("");

                        //设置标题 和 content
                        activity.editTitle.setText(replay);
                        activity.source = news.source;


                        try {

                            // The preview uses the raw content, while htmlContent keeps the
                            // emoji-encoded form for the post screen.
                            String content = news.content;
                            activity.htmlContent=  CommonUtils.emojiEncode(content);

                            String html ="<!doctype html>\n" +
                                    "<html>\n" +
                                    "<head>\n" +
                                    "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
                                    "\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                                    "\t<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0\">\n" +
                                    "\t<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n" +
                                    "\t<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\">\n" +
                                    "\t<meta name=\"format-detection\" content=\"telephone=no\">\n" +
                                    "\t<style>\n" +
                                    "\t\tbody{margin:0;padding:0;}\n" +
                                    "\t</style>\n" +
                                    "</head>"+
                                    "<body>"+
                                    content+"</body></html>";

                            // Each % not followed by two hex digits, and each +, is escaped before
                            // URL-decoding, so decode neither rejects a lone % nor turns + into a
                            // space. For example, "5% + %20" becomes "5%25 %2B %20" and decodes to
                            // "5% + " followed by a space.
                            html = html.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                            html = html.replaceAll("\\+", "%2B");
                            html = URLDecoder.decode(html,"utf-8");
                            // With a null base URL, relative links in the content resolve against
                            // about:blank.
                            activity.newsContent.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                        } catch (UnsupportedEncodingException e) {
                            // If decoding fails the preview is skipped, but the steps after the
                            // catch still run and switch the screen to the second step.
                            e.printStackTrace();
                        }


                        //隐藏不需要的控件
                        activity.editUrl.setVisibility(View.GONE);
                        // Hides the address entry and tip and shows the title and preview area, in
                        // step with hasUrlContent becoming true below.
                        activity.tip.setVisibility(View.GONE);
                        activity.lineContent.setVisibility(View.VISIBLE);

                        hasUrlContent = true;

                        Toast.makeText(activity, "获取远程网页成功", Toast.LENGTH_SHORT).show();


                    } else {
                        try {
                            // The failure message is read as JSON with a message field. Any
                            // exception, whether from non-JSON text, a missing field or a null
                            // message, falls back to the generic connection error toast.
                            JSONObject jsonObject = new JSONObject(urlContentResource.message);
                            Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            Toast.makeText(activity, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();

                        }
                    }
                });
            } else {

                // Second step: the title may have been edited since the fetch, and it is sent as
                // currently typed.
                String title = activity.editTitle.getText().toString();

                // Only ASCII spaces are removed for this check, so a title of only spaces is
                // rejected.
                if (title.replace(" ","").length()==0) {
                    Toast.makeText(activity, "标题不可为空", Toast.LENGTH_SHORT).show();
                    return;
                }


                Intent intent = new Intent(v.getContext(), WokePostActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("content", activity.htmlContent);
                intent.putExtra("source", activity.source);
                activity.startActivity(intent);
            }
        });
    }

    private ProgressDialog progressDialog;

    /**
     * Builds the dialog once and reuses it; the isShowing check stops repeated calls from showing
     * it twice.
     */
    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(WokeRepublishActivity.this);
            progressDialog.setMessage("请稍后");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so that the destroyed activity is no longer reachable
        // through it.
        WokeRepublishActivity.instance = null;
    }

}
