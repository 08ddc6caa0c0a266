/*
 * Runs one chapter's slide show in class. It shows each page's image and lets the student draw
 * notes, annotations and shapes over it, raise a hand, rate the chapter, answer quizzes and ask
 * questions about a region of a slide. Pages not yet on disk are fetched one after another from
 * the first missing one, and once that chain ends the notes and hot areas are loaded and scaled to
 * the image on screen. The current page lives in index_times, a seek bar position counted in steps
 * of 100 per page, and every page change goes through the seek bar. The Handler built in
 * initHandler() is handed to the popups and switches on MSG_ codes, which drive most actions.
 */
package com.velvatro.com.classnote;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.entity.chapter.Ppt_Item;
import com.velvatro.com.classnote.model.ClassNote.Definition;
import com.velvatro.com.classnote.model.ClassNote.DrawerView;
import com.velvatro.com.classnote.model.ClassNote.Edit;
import com.velvatro.com.classnote.model.ClassNote.Note;
import com.velvatro.com.classnote.model.ClassNote.NoteType;
import com.velvatro.com.classnote.model.ClassNote.Ratios;
import com.velvatro.com.classnote.model.DrawingView;
import com.velvatro.com.classnote.model.NetworkDetector;
import com.velvatro.com.classnote.model.PopWindowAskQuestion;
import com.velvatro.com.classnote.model.PopWindowColors;
import com.velvatro.com.classnote.model.PopWindowHavingClassSlide;
import com.velvatro.com.classnote.model.PopWindowNote;
import com.velvatro.com.classnote.model.PopWindowQuestion;
import com.velvatro.com.classnote.model.PopWindowTextSize;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.viewmodel.HavingClassViewModel;
import com.velvatro.com.classnote.viewmodel.QuestionDetailsViewModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides being the screen, the activity receives hot-area status changes and left/right swipes
 * from the notes view, seek bar moves and quiz-answered counts; the quiz listener is set in
 * onCreate(), the others in initView().
 */
public class ActivityHavingClass extends BaseActivity implements DrawerView.OnHotAreaStatusChangedListener, SeekBar.OnSeekBarChangeListener, PopWindowQuestion.OnQuizAnsweredListener, DrawerView.OnSwitchListener {

    /**
     * What codes switched on in initHandler(); the handler is passed into the slide, colors, note
     * and question popup constructors, so code outside this class can post these codes.
     */
    public static final int MSG_SAVE = 41;
    public static final int MSG_SHOW_NOTES = 11;
    /**
     * Built on the first MSG_FEEDBACK_INFO and reused after that.
     */
    protected RatingDialog ratingDialog;
    private AlertDialog dialogDelView;
    /**
     * 0 while the hand is down; it becomes 1 only after the server answers "true" to a hand-up
     * request, and MSG_HAND_DOWN_Done sets it back to 0. MSG_HAND_UP uses it to choose between
     * raising and lowering.
     */
    protected int handup_count = 0;
    Chapter chapter;
    /**
     * Editor of the "chapter_reading_page_num" preferences, which store the last page per chapter
     * id.
     */
    SharedPreferences.Editor editor;
    Handler handler;
    ImageView imgDel, next, previous;
    ImageView imgDrag;
    RelativeLayout layoutDel;
    private TextView textPPTCurPage;
    private LinearLayout relativeLayoutPPTSelector;
    private AppCompatSeekBar seeker;
    public static final int MSG_ADD_NOTE = 12;
    public static final int MSG_QUIT = 13;
    public static final int MSG_SWITCH_QUESTION = 14;
    public static final int MSG_SELECT_COLOR = 15;
    public static final int MSG_SELECT_COLOR_DONE = 16;
    public static final int MSG_SELECT_TEXT_SIZE = 17;
    public static final int MSG_QUESTION_BACK = 19;
    public static final int MSG_ADD_NOTE_POLY = 20;
    public static final int MSG_ADD_NOTE_OVAL = 21;
    public static final int MSG_SHOW_EDIT_NOTE = 22;
    public static final int MSG_ADD_EDIT_NOTE = 24;
    public static final int MSG_HAND_UP = 25;
    public static final int MSG_HAND_UP_DONE = 26;
    public static final int MSG_HAND_DOWN = 28;
    public static final int MSG_HAND_DOWN_Done = 29;
    public static final int MSG_FEEDBACK_DONE = 30;
    public static final int MSG_FEEDBACK_INFO = 32;
    public static final int MSG_SHOW_ASK_QUESTION = 35;
    public static final int MSG_VIEW_LONG_TOUCH = 36;
    public static final int MSG_VIEW_lONG_TOUCH_CANCEL = 37;
    public static final int MSG_VIEW_IN_DEL_AREA = 38;
    public static final int MSG_VIEW_OUT_DEL_AREA = 39;
    public static final int MSG_VIEW_REQUEST_DEL = 40;
    public static final int MSG_QUESTION_BACK1 = 99;
    /**
     * Posted when the download chain ends or when every page was already on disk; it starts
     * loading notes and hot areas.
     */
    private final int MSG_DOWN_PPT_DONE = 4;
    private final int MSG_SET_SLIDE_UNVISIBLE = 6;
    public static final int MSG_ADD_NOTE_LINE = 45;
    public static final int MSG_ADD_NOTE_DOUBLE_LINE = 46;
    public static final int MSG_EDIT_VIEW_CANCEL_DELETE = 43;
    public static final int MSG_ADD_NOTE_RECT = 44;
    public static final int MSG_ADD_NOTE_STAR = 47;
    public static final int MSG_REFRESH_SCREEN = 48;
    public static final int MSG_UNSHOW_SLIDE = 34;
    PopWindowHavingClassSlide popWindowSlide;
    PopWindowColors popWindowColors;
    PopWindowTextSize popWindowTextSize;
    PopWindowNote popWindowNote;
    PopWindowQuestion popWindowQuestion;
    PptQuestionFragment pptQuestionFragment;
    /**
     * Notes layer over the slide image; it also holds the hot areas and reports swipes.
     */
    DrawerView notesView;
    /**
     * Layer on which the user marks the region a question is about; shown for ask type 0 and
     * hidden once a region is drawn.
     */
    DrawingView drawv;
    ImageView imgContent;
    /**
     * PPT下载进度
     */
    private int downloadPage = -1;
    /**
     * 屏幕宽度
     */
    private int SCREEN_WIDTH = 600;
    /**
     * 屏幕高度
     */
    private int SCREEN_HEIGHT = 0;

    /**
     * 屏幕密度
     */
    float scale;
    /**
     * Screen coordinates of the top-left corner of the region drawn for a question, passed to the
     * ask dialog; asking without a region sets both to 0.
     */
    public double posX = 0;
    public double posY = 0;
    private View contentView;
    /**
     * Page last set by setPageIndex() or a seek bar drag; passed with pptId to the question
     * fragment when markers are drawn. In onCreate() it briefly holds the "page_index" extra.
     */
    private int pageIndex;
    /**
     * Page shown first: the "page_index" extra when it is not 0, otherwise the page stored for
     * this chapter id, otherwise 1.
     */
    private int defaultPageIndex = 1;
    private PopWindowAskQuestion popAsk;
    FragmentManager fragmentManager = getSupportFragmentManager();
    private QuestionDetailsViewModel questionDetailsViewModel;
    /**
     * Id of the slide item whose page_num equals the current page; used to fetch questions and
     * given to the ask dialog.
     */
    private String pptId;
    /**
     * Page position in seek bar units. Once onProgressChanged() has rounded it, page k is held as
     * k*100; setPageIndex() first stores (k-1)*100, or 1 for page 1, before the seek bar callback
     * rounds it. getPageIndex() divides it by times.
     */
    private int index_times;
    HavingClassViewModel havingClassViewModel;
    private ProgressDialog progressDialog;
    protected AskQuestionDialog askQuestionDialog;
    private ProgressDialog dialogDownPpts;
    /**
     * Seek bar steps per page; for N pages the bar's max is (N-1)*100.
     */
    private int times = 100;
    /**
     * On-screen rectangle of the slide image, rewritten by showPPTImg() and getRatios(). It is
     * static, so it is shared by every instance and other classes can read it.
     */
    public static Rect rectImgContent = new Rect();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pptQuestionFragment = new PptQuestionFragment();
        // commit() only schedules the transaction, so the container from the layout set a few
        // lines below exists when it runs.
        fragmentManager.beginTransaction().add(R.id.fragment_container, pptQuestionFragment).addToBackStack(null).commit();
        // Window features must be requested before setContentView(), so this has to come before
        // the layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_activity_having_class);
        havingClassViewModel = ViewModelProviders.of(this).get(HavingClassViewModel.class);
        questionDetailsViewModel = ViewModelProviders.of(this).get(QuestionDetailsViewModel.class);

        scale = getResources().getDisplayMetrics().density;
        if (!NetworkDetector.isNetworkConnected(this)) {
            Toast.makeText(this, "网络未连接，只能放映本地备份的ppt", Toast.LENGTH_SHORT).show();
        }
        // The chapter arrives as a Serializable extra; its id keys the stored reading page and
        // ties notes, hot areas and slide items to it.
        chapter = (Chapter) this.getIntent().getExtras().getSerializable("chapter_name");
        SharedPreferences sp = getSharedPreferences("chapter_reading_page_num", MODE_PRIVATE);
        // 0 means no page was requested, so the page saved for this chapter is used: an extra of 5
        // opens page 5, while no extra and a stored 3 open page 3.
        pageIndex = this.getIntent().getExtras().getInt("page_index", 0);
        if (pageIndex != 0) defaultPageIndex = pageIndex;
        else {
            defaultPageIndex = sp.getInt(String.valueOf(chapter.id), 1);
        }
        // The handler must exist before initView(), because the colors, note and slide popups
        // built there receive it.
        initHandler();
        initView();
        if (NetworkDetector.isNetworkConnected(ActivityHavingClass.this)) {
            // firstLoad() runs for each new value of the slide list; the observer is only called
            // once the activity is started, by which time the editor below is set.
            havingClassViewModel.getPpts().observe(this, ppts -> {
                firstLoad(ppts);
            });
            //观察什么时候获取到了测试列表,获取到了就创建弹窗
            havingClassViewModel.getQuizes().observe(this, quizes -> {
                // The question popup is built only when at least one quiz came back; otherwise
                // popWindowQuestion stays null and showQuestionPopWindow() shows a toast. It
                // relies on the popWindowSlide built in initView() to show the unanswered count.
                if (quizes == null || quizes.data.size() <= 0) return;
                popWindowQuestion = new PopWindowQuestion(ActivityHavingClass.this, handler, SCREEN_WIDTH, SCREEN_HEIGHT);
                popWindowSlide.setQuestionCount(popWindowQuestion.getUnansweredCount());
                popWindowQuestion.setOnQuizAnsweredListener(ActivityHavingClass.this);
            });
        } else {
            // Offline, nothing is downloaded; the page count and start page come from whatever
            // slide list the view model already holds.
            dismissProgress();
            chapter.ppt_count = (havingClassViewModel.getPpts().getValue().data).size();
            setPageNum(chapter.ppt_count);
            setPageIndex(defaultPageIndex);
        }
        // Assigned after the branches above, so the offline call to setPageIndex() stores nothing;
        // later page changes save the page under the chapter id.
        editor = sp.edit();
        // Starts loading the chapter's data only after the observers above are registered.
        havingClassViewModel.loadData(chapter);
    }

    /**
     * Sets up the seek bar and first page from a successful, non-empty slide list. Then either it
     * shows the page and posts MSG_DOWN_PPT_DONE at once, when every page is on disk, or it starts
     * the download chain, asking first on a non-Wi-Fi network when getFlowSetup() is true. Errors,
     * null data and empty lists are ignored.
     */
    private void firstLoad(Resource<List<Ppt_Item>> ppts) {
        if (ppts.status == Status.SUCCESS && ppts.data != null && ppts.data.size() != 0) {
            // Number of pages not yet downloaded; it picks the path below and sizes the download
            // prompt.
            int count = 0;
            for (Ppt_Item i : ppts.data) {
                if (!i.downloaded) {
                    count++;
                }
            }
            chapter.ppt_count = ppts.data.size();
            setPageNum(chapter.ppt_count);
            setPageIndex(defaultPageIndex);
            int pageNum = getPageIndex();
            // The label shows current and total, for example "3/12".
            textPPTCurPage.setText(pageNum + "/" + getPageNum());

            // Only the item whose page_num matches the current page is shown; MSG_DOWN_PPT_DONE is
            // sent either way.
            if (count <= 0) {
                for (Ppt_Item e : ppts.data) {
                    if (e.page_num == pageNum) {
                        dismissProgress();
                        showPPTImg(e);
                        break;
                    }
                }
                handler.sendEmptyMessage(MSG_DOWN_PPT_DONE);
            } else {
                NetworkInfo nInfo = getNetWorkInfo();
                if (nInfo != null && nInfo.isAvailable() && nInfo.isConnected()) {
                    // On Wi-Fi, or with the setting off, the chain starts at once; otherwise the
                    // user decides before any download starts.
                    if (ParaUtils.getInstance().getFlowSetup() == true && nInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        // Estimated at a tenth of a megabyte per missing page: 25 missing pages
                        // give "2.5MB".
                        String size = String.valueOf((float) count / 10) + "MB";
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHavingClass.this);
                        // Both download buttons start at the first undownloaded item in list
                        // order, and downloadPpt() then moves on page by page. This button also
                        // turns the prompt off for later openings.
                        builder.setMessage("当前为流量网络环境，课件大小为" + size + ",是否下载课件？").setNeutralButton("下载，以后不再提示", (dialog, which) -> {
                            dialog.dismiss();
                            ParaUtils.getInstance().setFlowSetup(false);
                            for (Ppt_Item e : havingClassViewModel.getPpts().getValue().data) {
                                if (!e.downloaded) {
                                    downloadPpt(e);
                                    break;
                                }
                            }
                        }).setNegativeButton("下载一次", (dialog, which) -> {
                            dialog.dismiss();
                            for (Ppt_Item e : havingClassViewModel.getPpts().getValue().data) {
                                if (!e.downloaded) {
                                    downloadPpt(e);
                                    break;
                                }
                            }
                        });
                        // Cancel downloads nothing. Because the dialog is not cancelable, back
                        // presses and outside touches cannot close it, so one of the three buttons
                        // must be chosen.
                        builder.setCancelable(false).setPositiveButton("取消", (dialog, which) -> {
                            dialog.dismiss();
                        }).create().show();
                    } else {
                        for (Ppt_Item e : havingClassViewModel.getPpts().getValue().data) {
                            if (!e.downloaded) {
                                downloadPpt(e);
                                break;
                            }
                        }
                    }
                } else {
                    // Without a usable connection nothing is fetched and MSG_DOWN_PPT_DONE is not
                    // sent, so notes and hot areas are not loaded on this path.
                    Toast.makeText(ActivityHavingClass.this, "网络故障", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showProgress() {
        // The spinner dialog is created once and shown again on later calls; dismissProgress()
        // only hides it.
        if (dialogDownPpts == null) {
            dialogDownPpts = ProgressDialog.show(this, "请稍候", "正在下载ppt");
            dialogDownPpts.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            if (!dialogDownPpts.isShowing()) dialogDownPpts.show();
        }
    }

    private void dismissProgress() {
        if (dialogDownPpts != null && dialogDownPpts.isShowing()) dialogDownPpts.dismiss();
    }

    private void downloadPpt(Ppt_Item p) {
        // Page being fetched, with -1 marking the chain as finished. It is kept in a field because
        // each finished download reads it to find the next page.
        downloadPage = p.page_num;  //需要下载的页
        Log.i("下载ppt  ", String.valueOf(p.page_num) + "页");
        // The spinner shows only while the chain has not reached the current page: fetching page 2
        // while page 5 is on screen shows it, fetching page 7 hides it.
        if (downloadPage < getPageIndex() && downloadPage != -1) {
            Log.i("显示下载进度  ", String.valueOf(downloadPage));
            showProgress();
        } else
            dismissProgress();
        // Runs for every value the download LiveData emits. Only SUCCESS and ERROR are acted on,
        // and an error is just logged, but the search for the next page runs for any value.
        havingClassViewModel.downloadPPT(p).observe(this, ppt -> {
            int pageNum = getPageIndex();
            // After the last page, downloadPage becomes -1, so the search below looks for page_num
            // 0 rather than a next page.
            if (downloadPage == getPageNum()) {
                //最后一页下载完毕，重置downloadPage
                downloadPage = -1;
            }
            // Hides the spinner once the chain has passed the current page or ended, for example
            // downloadPage 6 while page 5 is on screen.
            if (downloadPage > pageNum || downloadPage == -1) dismissProgress();  //关闭下载弹窗
            if (ppt.status == Status.SUCCESS) {
                // A finished page is drawn only if it is the one on screen; other pages are drawn
                // later by switchPPT() when the user turns to them.
                if (((Ppt_Item) ppt.data).page_num == pageNum) {   //下载完毕的ppt是当前显示的页面，则显示
                    showPPTImg((Ppt_Item) ppt.data);
                }
            } else if (ppt.status == Status.ERROR) {
                Log.i("下载错误，第", String.valueOf(downloadPage) + "页下载失败，" + ppt.message);
            }
            // Looks for page downloadPage+1. An item already on disk bumps downloadPage, so a
            // later item in the list with the following page can match in the same pass, and the
            // first missing page starts the next download and returns. With the list in page
            // order, page 3 just finished, pages 4 and 5 on disk and page 6 missing, page 6 is
            // fetched next.
            for (Ppt_Item e : havingClassViewModel.getPpts().getValue().data) {
                if (e.page_num == downloadPage + 1) {
                    if (!e.downloaded) {
                        downloadPpt(e);
                        return;
                    }
                    downloadPage++;
                }
            }
            // No page left to fetch: notes and hot areas load as after an opening from the cache.
            handler.sendEmptyMessage(MSG_DOWN_PPT_DONE);
        });

    }

    private void showSlide() {  //上课界面的菜单
        // Offline the menu is not opened; only a toast is shown.
        if (!NetworkDetector.isNetworkConnected(ActivityHavingClass.this)) {
            Toast.makeText(ActivityHavingClass.this, "网络连接异常", Toast.LENGTH_SHORT).show();
            return;
        }
        Display display = this.getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        if (popWindowSlide == null) {
            LayoutInflater inflater = LayoutInflater.from(ActivityHavingClass.this);
            View v = inflater.inflate(R.layout.layout_having_class_slide, null);
            // The popup width is the display height less 48 times the density. Because scale is
            // cast to int before the multiplication, a density of 2.75 gives 96 pixels.
            popWindowSlide = new PopWindowHavingClassSlide(this, v, height - (int) scale * 48, height, handler);
        }
        if (!popWindowSlide.isShowing()) {
            popWindowSlide.showAtLocation(imgContent, Gravity.RIGHT, 0, 0);
        }
    }

    Bitmap screenShots;

    /**
     * Crops the drawn region out of the decor view's drawing cache. The top of the visible frame
     * is added to top and taken off the height. With a frame top of 24 and a region of
     * (10,100,210,300), the crop starts at (10,124) and is 200 by 176. Bitmap.createBitmap throws
     * if the crop runs past the cached bitmap.
     */
    public Bitmap getSnapshot(int left, int top, int right, int bottom) {
        View dView = getWindow().getDecorView();
        dView.setDrawingCacheEnabled(true);
        Bitmap b1 = dView.getDrawingCache();
        Rect statuRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(statuRect);
        Bitmap bitmap = Bitmap.createBitmap(b1, left, top + statuRect.top, right - left, bottom - top - statuRect.top, null, true);
        dView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    private void initView() {
        drawv = findViewById(R.id.drawView);
        notesView = findViewById(R.id.notesView);
        // The notes view needs the chapter and user ids before any notes are loaded; the stored
        // color is a string parsed by Color.parseColor.
        notesView.chapterId = chapter.id;
        notesView.userId = mTokenStore.getUserToken().user.id;
        notesView.setColor(Color.parseColor(ParaUtils.getInstance().getColor()));
        notesView.setOnHotAreaStatusChangedListener(this);
        notesView.setOnSwitchListener(this);
        imgContent = findViewById(R.id.img_having_class_ppt);
        imgDrag = findViewById(R.id.img_having_class_drag);
        imgDel = findViewById(R.id.img_having_class_del);
        layoutDel = findViewById(R.id.rela_having_class_del);
        relativeLayoutPPTSelector = findViewById(R.id.include_ppt_selector);
        seeker = relativeLayoutPPTSelector.findViewById(R.id.seeker);
        previous = findViewById(R.id.previous);
        next = findViewById(R.id.next);
        seeker.setOnSeekBarChangeListener(this);
        textPPTCurPage = relativeLayoutPPTSelector.findViewById(R.id.text_ppt_selector_cur_page);
        // Real display size. The popups below are a quarter of the width wide and full height, and
        // showPPTImg() scales slides to this height.
        SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();
        SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();

        popWindowColors = new PopWindowColors(this, SCREEN_WIDTH / 4, SCREEN_HEIGHT, handler);
        // Each of these dismiss listeners brings the drag handle back if it is gone, so closing
        // any side popup restores it.
        popWindowColors.setOnDismissListener(() -> {
            if (imgDrag.getVisibility() == View.GONE) {
                imgDrag.setVisibility(View.VISIBLE);
            }
        });

        popWindowTextSize = new PopWindowTextSize(this, SCREEN_WIDTH / 4, SCREEN_HEIGHT);
        popWindowTextSize.setOnDismissListener(() -> {
            if (imgDrag.getVisibility() == View.GONE) {
                imgDrag.setVisibility(View.VISIBLE);
            }
        });

        popWindowNote = new PopWindowNote(this, handler, SCREEN_WIDTH / 4, SCREEN_HEIGHT);
        popWindowNote.setOnDismissListener(() -> {
            if (imgDrag.getVisibility() == View.GONE) {
                imgDrag.setVisibility(View.VISIBLE);
            }
        });

        // The handle toggles. With any of the four popups open it closes all of them; otherwise it
        // opens the slide menu, and any exception from that is swallowed.
        imgDrag.setOnClickListener(v -> {
            if (popWindowSlide.isShowing() || popWindowNote.isShowing() || popWindowTextSize.isShowing() || popWindowColors.isShowing()) {
                popWindowSlide.dismiss();
                popWindowColors.dismiss();
                popWindowNote.dismiss();
                popWindowTextSize.dismiss();
            } else {
                try {
                    showSlide();
                } catch (Exception e) {
                }
            }
        });

        Display display = this.getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        // Built here as well as in showSlide(), so that popWindowSlide is not null for the handler
        // cases and the quiz observer that use it before the menu is first opened.
        if (popWindowSlide == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.layout_having_class_slide, null);
            popWindowSlide = new PopWindowHavingClassSlide(this, v, height - (int) scale * 48, height, handler);
        }
        popWindowTextSize.setOnTextSizeChangedListener((textSize) -> {
            notesView.setFontSize(textSize);
            ParaUtils.getInstance().setTextSize(textSize);
            imgDrag.setVisibility(View.VISIBLE);
        });
        previous.setOnClickListener(l -> {
            // Page 1 is held as 1 or 100, so any value at or below 100 means there is no previous
            // page.
            if (index_times <= 100) return;//已是第一页
            setPageIndex(getPageIndex() - 1);
            notesView.invalidate();
        });
        next.setOnClickListener(l -> {
            // On the last of N pages index_times is N*100, which is at or above N*100-20, so the
            // button does nothing; on page N-1 it is (N-1)*100 and passes.
            if (index_times >= getPageNum() * 100 - 20) return;
            setPageIndex(getPageIndex() + 1);
            notesView.invalidate();
        });

        // Called once a region has been drawn: the drawing layer is hidden, the region is
        // captured, its corner goes into posX/posY and the ask dialog opens.
        drawv.setOnScreenDrawed((left, top, right, bottom) -> {
            drawv.setVisibility(View.GONE);
            screenShots = getSnapshot(left, top, right, bottom);
            posX = left;
            posY = top;
            showAskDialog();
        });
    }

    private void initHandler() {
        // Created on the main thread in onCreate(), so its messages, including the delayed ones,
        // run on the UI thread and may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Flips whether shapes are drawn and mirrors that in the slide menu. Questions
                    // are queried again in both directions, because queryQuestionByPptId() passes
                    // an empty list when shapes are hidden.
                    case MSG_SHOW_NOTES:   //笔记对象
                        if (notesView.showShape) {
                            notesView.showShape = false;
                            popWindowSlide.setShowNotes(false);
                            queryQuestionByPptId();  //查询ppt问题
                        } else {
                            notesView.showShape = true;
                            popWindowSlide.setShowNotes(true);
                            queryQuestionByPptId();   //查询ppt问题
                        }
                        notesView.invalidate();
                        break;
                    case MSG_ADD_NOTE:
                        dismissSlides();
                        popWindowNote.setOutsideTouchable(true);
                        popWindowNote.showAtLocation(imgContent, Gravity.RIGHT, 0, 0);
                        break;
                    // saveNotes() only starts the request, and finish() follows at once without
                    // waiting for its result; saveNotes(true), used on back press, waits instead.
                    case MSG_QUIT:
                        saveNotes();
                        if (popWindowSlide != null && popWindowSlide.isShowing()) {
                            popWindowSlide.dismiss();
                        }
                        finish();
                        break;
                    case MSG_SAVE:
                        saveNotes();
                        break;
                    // The rating dialog is built once with the chapter id. Sending feedback posts
                    // MSG_FEEDBACK_DONE when the view model's update emits, which shows a toast
                    // and closes the dialog.
                    case MSG_FEEDBACK_INFO:   //反馈信息，显示评价弹窗
                        if (ratingDialog == null) {
                            ratingDialog = new RatingDialog(ActivityHavingClass.this, chapter.id);
                            ratingDialog.onFeedBackClickListener = () -> {
                                havingClassViewModel.updateFeedBack().observe(ActivityHavingClass.this, data -> {
                                    handler.sendEmptyMessage(MSG_FEEDBACK_DONE);    //显示评价完毕
                                });
                            };
                        }
                        ratingDialog.show();
                        break;
                    case MSG_FEEDBACK_DONE:
                        Toast.makeText(ActivityHavingClass.this, "评价完毕", Toast.LENGTH_SHORT).show();
                        ratingDialog.dismiss();
                        break;
                    case MSG_SWITCH_QUESTION:
                        showQuestionPopWindow();
                        break;
                    case MSG_SELECT_COLOR:  //更换笔记 颜色
                        if (popWindowSlide.isShowing())
                            popWindowSlide.dismiss();
                        popWindowColors.setOutsideTouchable(true);
                        popWindowColors.showAtLocation(imgContent, Gravity.RIGHT, 0, 0);
                        break;
                    case MSG_SELECT_COLOR_DONE:
                        // The colors popup holds the chosen value in currentColor, and the notes
                        // view reads it when this code arrives.
                        notesView.setColor(popWindowColors.currentColor);  //获取 颜色的编号
                        break;
                    case MSG_SELECT_TEXT_SIZE:    //更换笔记 文字的尺寸
                        if (popWindowSlide.isShowing())
                            popWindowSlide.dismiss();
                        popWindowTextSize.setOutsideTouchable(true);
                        popWindowTextSize.showAtLocation(imgContent, Gravity.RIGHT, 0, 0);
                        break;
                    // Closes the quiz popup and clears the slide menu's question count and red
                    // dot; any exception from the adapter is ignored, so the case still completes.
                    case MSG_QUESTION_BACK:
                        if (popWindowQuestion.isShowing())
                            popWindowQuestion.dismiss();
                        try {
                            popWindowSlide.adapter.setQuestionCount(0);
                            popWindowSlide.adapter.redPoint.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                        break;
                    // Each shape code puts the notes view into creating mode for that note type
                    // and shows the drag handle again.
                    case MSG_ADD_NOTE_POLY: //在界面上 创建一个 绘制的型 多边形
                        notesView.setNewingState(NoteType.Poly);
                        imgDrag.setVisibility(View.VISIBLE);
                        break;
                    case MSG_ADD_NOTE_OVAL:
                        notesView.setNewingState(NoteType.Oval);
                        imgDrag.setVisibility(View.VISIBLE);
                        break;
                    case MSG_ADD_NOTE_RECT:
                        notesView.setNewingState(NoteType.Rectangle);
                        imgDrag.setVisibility(View.VISIBLE);
                        break;
                    case MSG_ADD_NOTE_LINE:
                        notesView.setNewingState(NoteType.Line);
                        imgDrag.setVisibility(View.VISIBLE);
                        break;
                    case MSG_ADD_NOTE_DOUBLE_LINE:
                        notesView.setNewingState(NoteType.DoubleLine);
                        imgDrag.setVisibility(View.VISIBLE);
                        break;
                    case MSG_ADD_NOTE_STAR:
                        notesView.setNewingState(NoteType.Star);
                        imgDrag.setVisibility(View.VISIBLE);
                        break;
                    // Posts itself again every 1000 ms and does no other work; once started, the
                    // cycle keeps running.
                    case MSG_REFRESH_SCREEN:   //刷新屏幕 触发周期
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_SCREEN, 1000);
                        break;
                    // Toggles whether annotations are drawn and keeps the slide menu's switch in
                    // step.
                    case MSG_SHOW_EDIT_NOTE:   //是否显示批注的开关
                        if (notesView.getEditShow()) {
                            notesView.setEditShow(false);
                            popWindowSlide.setShowEdit(false);
                        } else {

                            notesView.setEditShow(true);
                            popWindowSlide.setShowEdit(true);
                        }
                        notesView.invalidate();
                        break;
                    // Creating an annotation closes the menu and asks the user to tap where it
                    // should go.
                    case MSG_ADD_EDIT_NOTE:   //添加修订创建
                        notesView.setNewingState(NoteType.Edit);
                        imgDrag.setVisibility(View.VISIBLE);
                        if (popWindowSlide.isShowing()) popWindowSlide.dismiss();
                        Toast.makeText(ActivityHavingClass.this, "请点击屏幕选择批注位置", Toast.LENGTH_SHORT).show();
                        break;
                    // A second press while the hand is up lowers it. The count rises only after
                    // the server answers "true", so a failed request leaves the hand down.
                    case MSG_HAND_UP:   //举手
                        if (handup_count == 0) {
                            havingClassViewModel.handup(chapter.id).observe(ActivityHavingClass.this, data -> {
                                if (data.status == Status.SUCCESS) {
                                    if (data.data.equals("true")) {
                                        handup_count++;
                                        Message message = handler.obtainMessage(MSG_HAND_UP_DONE);
                                        handler.sendMessage(message);
                                    }
                                }
                            });
                        } else {
                            handler.sendEmptyMessage(MSG_HAND_DOWN);
                        }
                        break;
                    case MSG_HAND_UP_DONE:  //举手成功
                        popWindowSlide.handupDone(true);
                        if (handup_count == 1) {
                            // Schedules an automatic lowering 60 seconds after a raise.
                            handler.sendEmptyMessageDelayed(MSG_HAND_DOWN, 60000);
                        }
                        break;
                    case MSG_HAND_DOWN:    //放手
                        if (handup_count == 1) {
                            // Lowering by hand removes the pending automatic MSG_HAND_DOWN, so the
                            // hand is not lowered twice. The state resets only after the server
                            // answers "true".
                            handler.removeMessages(MSG_HAND_DOWN);
                        }
                        havingClassViewModel.cancelHandup(chapter.id).observe(ActivityHavingClass.this, data -> {
                            if (data.status == Status.SUCCESS) {
                                if (data.data.equals("true")) {
                                    Message message = handler.obtainMessage(MSG_HAND_DOWN_Done);
                                    handler.sendMessage(message);
                                }
                            }
                        });
                        break;
                    case MSG_HAND_DOWN_Done:  //放手完成
                        handup_count = 0;
                        popWindowSlide.handupDone(false);
                        break;
                    // Runs once the slides are in place, because the scaling ratios come from each
                    // page's stored size and the image view's position.
                    case MSG_DOWN_PPT_DONE://ppt下载完毕，加载笔记和热区
                        havingClassViewModel.getNotes().observe(ActivityHavingClass.this, data -> {
                            if (data.status != Status.SUCCESS)//出错
                                return;
                            // Definition.Scale is set to the screen density before any shape is
                            // scaled.
                            Definition.Scale = scale;
                            for (Note note : data.data) {
                                if(note.Shape == null)
                                    continue;
                                if(note.Shape instanceof Edit) {
                                    Log.i("","");
                                }
                                // Each note is scaled with the ratios of its own page, not the
                                // current one; notes without a shape are skipped.
                                note.Shape.setRatios(getRatios(note.page_num),true);
                            }
                            // After the notes are set, the notes view is pointed at the current
                            // page and its slide id, and gets that page's ratios.
                            notesView.setNotes(data.data);
                            for (Ppt_Item ppt_item : havingClassViewModel.getPpts().getValue().data) {
                                if (ppt_item.page_num == getPageIndex()) {
                                    notesView.setPageIndex(ppt_item.page_num, ppt_item._id);
                                    notesView.ratios = getRatios(getPageIndex());
                                    break;
                                }
                            }
                            notesView.invalidate();
                        });
                        havingClassViewModel.getHotareas().observe(ActivityHavingClass.this, data -> {
                            if (data.status != Status.SUCCESS)//出错
                                return;
                            for (Note note : data.data) {
                                note.Shape.setRatios(getRatios(note.page_num),true);
                            }
                            // The list is cleared and refilled, so a second load replaces the hot
                            // areas instead of adding duplicates.
                            notesView.HotAreas.clear();
                            notesView.HotAreas.addAll(data.data);
                            for (Ppt_Item ppt_item : havingClassViewModel.getPpts().getValue().data) {
                                if (ppt_item.page_num == getPageIndex()) {
                                    notesView.setPageIndex(ppt_item.page_num, ppt_item._id);
                                    break;
                                }
                            }
                            notesView.ratios = getRatios(getPageIndex());
                            notesView.invalidate();
                        });
                        break;
                    case MSG_SET_SLIDE_UNVISIBLE:
                        dismissSlides();
                        break;
                    // Unlike MSG_SET_SLIDE_UNVISIBLE, this also resets the drag handle's image.
                    case MSG_UNSHOW_SLIDE:
                        if (popWindowSlide.isShowing()) {
                            popWindowSlide.dismiss();
                            imgDrag.setImageResource(R.drawable.img_drag_left);
                        }
                        break;
                    case MSG_SHOW_ASK_QUESTION:
                        dismissSlides();
                        showAskType();
                        break;
                    // A long touch shows the delete target; cancelling hides it again but keeps
                    // its space, since it uses INVISIBLE rather than GONE.
                    case MSG_VIEW_LONG_TOUCH:   //长按显示删除区域
                        imgDel.setVisibility(View.VISIBLE);
                        break;
                    case MSG_VIEW_lONG_TOUCH_CANCEL:
                        imgDel.setVisibility(View.INVISIBLE);
                        break;
                    case MSG_VIEW_IN_DEL_AREA:
                        layoutDel.setBackgroundColor(Color.parseColor("#993333"));
                        // msg.obj carries the id as an Integer; the cast unboxes it, so a null obj
                        // would throw.
                        int id = (int) msg.obj;
                        showDelDialog(id);
                        break;
                    case MSG_VIEW_OUT_DEL_AREA:
                        layoutDel.setBackgroundColor(Color.parseColor("#EBEBEB"));
                        break;
                    case MSG_QUESTION_BACK1: //测试页面关闭
                        if (popWindowQuestion.isShowing())
                            popWindowQuestion.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void showDelDialog(final int id) {
        // The field is cleared first, so a new dialog is built on every call and each carries the
        // id it was asked for.
        dialogDelView = null;
        if (dialogDelView == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHavingClass.this);
            builder.setTitle("提示").setMessage("确定删除吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming posts MSG_VIEW_REQUEST_DEL with the id; cancelling,
                            // below, posts MSG_EDIT_VIEW_CANCEL_DELETE with it.
                            Message message = handler.obtainMessage(MSG_VIEW_REQUEST_DEL);
                            message.obj = id;
                            handler.sendMessage(message);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Message message = handler.obtainMessage(MSG_EDIT_VIEW_CANCEL_DELETE);
                            message.obj = id;
                            handler.sendMessage(message);
                        }
                    });
            dialogDelView = builder.create();
        }
        dialogDelView.show();
    }

    private void showAskDialog() {
        // The first ask dialog waits for the course to load from the local database, because it
        // needs the term id. Later calls reuse that dialog and only update the position, the
        // page's slide id and the image.
        if (askQuestionDialog == null) {
            // The course comes from the local course DAO by the chapter's course id. Its term id,
            // with the student's id and real name from the token store, goes into the dialog.
            int courseId = chapter.course_id;
            AppDataBase.getInstance().courseDao().getCourse(courseId).observe(ActivityHavingClass.this, course -> {
                int TermId = course.term.id;
                int StudentId = mTokenStore.getUserToken().user.id;
                String StudentName = mTokenStore.getUserToken().user.realName;
                askQuestionDialog = new AskQuestionDialog(ActivityHavingClass.this, StudentId, StudentName, TermId, courseId, chapter.id, havingClassViewModel.getStudents(), pptId, posX, posY);
                // Closing the dialog drops the screenshot and hides the drawing layer, so the next
                // question starts without them.
                askQuestionDialog.setOnDismissListener((dialog) -> {
                    screenShots = null;
                    if (drawv != null && drawv.getVisibility() == View.VISIBLE) {
                        drawv.setVisibility(View.GONE);
                    }
                });
                askQuestionDialog.setImage(screenShots);
                askQuestionDialog.show();
            });
        } else {
            // A reused dialog gets the current corner, slide id and screenshot; its other values
            // stay as they were when it was built.
            askQuestionDialog.posX = posX;
            askQuestionDialog.posY = posY;
            askQuestionDialog.pptId = pptId;
            askQuestionDialog.setImage(screenShots);
            askQuestionDialog.show();
        }
    }


    final void showAskType() {
        if (popAsk == null) {
            Display display = this.getWindowManager().getDefaultDisplay();
            // The ask-type popup is built once, half the display height wide and full height, and
            // reused after that.
            popAsk = new PopWindowAskQuestion(this, display.getHeight() / 2, display.getHeight());
            popAsk.setOnAskQuestionListener(askType -> {
                switch (askType) {
                    // Type 0 lets the user draw a region first; the drawing view's callback in
                    // initView() then opens the ask dialog.
                    case 0:
                        drawv.setVisibility(View.VISIBLE);
                        break;
                    // Type 1 asks about the whole slide, with the corner at 0,0.
                    case 1:
                        posX = 0;
                        posY = 0;
                        showAskDialog();
                        break;
                    // Type 2 opens the list of the user's own questions for this course.
                    case 2:
                        Intent intent = new Intent(this, ActivityMyAskQuestion.class);
                        intent.putExtra("course_id", chapter.course_id);
                        this.startActivity(intent);
                        break;
                }
            });
            popAsk.setOutsideTouchable(true);
        }
        popAsk.showAtLocation(imgContent, Gravity.RIGHT, 0, 0);
    }

    /**
     * Closes only the slide menu; the other popups are left as they are.
     */
    final void dismissSlides() {
        if (popWindowSlide.isShowing()) popWindowSlide.dismiss();
    }

    /**
     * Maps slide coordinates of the given page to screen pixels. The ratios are the displayed size
     * over the slide's stored size, and the paddings are the image view's screen offset: a
     * 1280x720 slide shown 1920x1080 at (0,0) gives 1.5 and 1.5. If no item of this chapter has
     * that page, the Ratios come back as constructed.
     */
    final Ratios getRatios(int page){
        int[] pos = new int[2];
        // The position is read on every call, so the ratios follow the view after a layout change.
        imgContent.getLocationOnScreen(pos);
        Ratios ratios = new Ratios();
        for (Ppt_Item e : havingClassViewModel.getPpts().getValue().data){
            if(e.chapter_id==chapter.id){
                if(e.page_num == page){
                    // As a side effect this rewrites the shared rectImgContent.
                    rectImgContent.left = pos[0];
                    rectImgContent.top = pos[1];
                    rectImgContent.bottom = rectImgContent.top + imgContent.getHeight();
                    rectImgContent.right = rectImgContent.left + imgContent.getWidth();
                    float bitmapRectWidth = rectImgContent.right - rectImgContent.left;
                    float bitmapRectHight = rectImgContent.height();
                    float rationx = bitmapRectWidth / e.width;
                    float rationy = bitmapRectHight / e.height;
                    ratios.paddingLeft = rectImgContent.left;
                    ratios.paddingTop = rectImgContent.top;
                    ratios.ratiox = rationx;
                    ratios.ratioy = rationy;
                    break;
                }
            }
        }
        return ratios;
    }

    /**
     * 保存笔记
     */
    final void saveNotes() {
        // Builds the upload from clones, so the notes on screen keep their scaled shapes. Each
        // clone is turned back into slide coordinates, its shape is written as XML into definition
        // and then removed, so Gson leaves it out. Annotations with empty text are skipped. HTML
        // escaping is off, so the XML's angle brackets are kept as they are in the JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        List<Note> notes = new ArrayList<>();
        for (Note note : notesView.getNotes()) {
            if (note.Shape instanceof Edit) {
                if (((Edit) note.Shape).text.equals(""))
                    continue;
            }
            note = note.clone();
            note.Shape.unsetRatios();
            note.definition = note.Shape.toXml();
            note.Shape = null;
            notes.add(note);
        }
        // With nothing to send, no request is made and no toast is shown.
        if (notes.size() == 0) {
            return;
        }

        String notesXml = gson.toJson(notes);
        int userId = mTokenStore.getUserToken().user.id;
        havingClassViewModel.saveNotes(userId, chapter.id, notesXml).observe(ActivityHavingClass.this, data -> {
            if (data.status == Status.SUCCESS) {
                // The success toast uses the application context.
                Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ActivityHavingClass.this, "保存失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Same upload as saveNotes(), then finish() when asked: at once if nothing is left to send,
     * otherwise after the save result arrives, whether it succeeded or not.
     */
    private void saveNotes(boolean finish) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        List<Note> notes = new ArrayList<>();
        List<Note> localNotes = notesView.getNotes();
        for (Note note : localNotes) {
            if (note.Shape instanceof Edit) {
                if (((Edit) note.Shape).text.equals(""))
                    continue;
            }
            note = note.clone();
            note.Shape.unsetRatios();
            note.definition = note.Shape.toXml();
            note.Shape = null;
            notes.add(note);
        }
        if (notes.size() == 0) {
            if (finish) {
                finish();
            }
            return;
        }

        String notesXml = gson.toJson(notes);
        int userId = mTokenStore.getUserToken().user.id;
        havingClassViewModel.saveNotes(userId, chapter.id, notesXml).observe(ActivityHavingClass.this, data -> {
            if (data.status == Status.SUCCESS) {
                Toast.makeText(ActivityHavingClass.this.getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ActivityHavingClass.this, "保存失败", Toast.LENGTH_SHORT).show();
            }
            if (finish) {
                finish();
            }
        });
    }

    /**
     * 显示题目PopWindow
     */

    void showQuestionPopWindow() {
        // popWindowQuestion is built only when quizzes were loaded.
        if (popWindowQuestion == null) {
            Toast.makeText(this, "题目为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fresh copy of this activity's layout is inflated only to serve as the popup's anchor
        // view.
        contentView = LayoutInflater.from(this).inflate(R.layout.activity_activity_having_class, null);
        popWindowQuestion.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        setTheme(R.style.Transparent);
    }

    private void showPPTImg(Ppt_Item p) {//显示第pageNum页的图片，如果当前页未下载，放着不管
        // A page still waiting for its download is skipped, and the previous image stays on
        // screen.
        if (!p.downloaded) {
            return;
        }
        Log.i(Info.LOG_TAG, getLocalClassName() + " showPPTImg");
        // Images are read from the slide folder by file name; decodeFile returns null if the file
        // cannot be decoded.
        String fileName = Info.PPT_PATH + "/" + p.file_name;
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        imgContent.setImageBitmap(bitmap);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgContent.getLayoutParams();
        //缩放比例
        float scale = SCREEN_HEIGHT / (float) p.height;
        layoutParams.height = SCREEN_HEIGHT;
        layoutParams.width = (int) (p.width * scale);
        imgContent.setLayoutParams(layoutParams);

        // setLayoutParams() takes effect on the next layout pass, so getWidth() and getHeight()
        // here return the size from the previous pass.
        int[] pos = new int[2];
        imgContent.getLocationOnScreen(pos);
        rectImgContent.left = pos[0];
        rectImgContent.top = pos[1];
        rectImgContent.bottom = rectImgContent.top + imgContent.getHeight();
        rectImgContent.right = rectImgContent.left + imgContent.getWidth();
    }

    /**
     * Shows the page the seek bar now points to. If that page of this chapter is not downloaded,
     * the old image, notes page and label stay; the notes view is redrawn in every case.
     */
    private void switchPPT() {
        int page = getPageIndex();
        Log.i("切换页码", "第" + page + "页");
        for (Ppt_Item ppt : havingClassViewModel.getPpts().getValue().data) {
            //属于当前章节，并且页码等于新的页码
            if (ppt.chapter_id == chapter.id && ppt.page_num == page) {
                if (ppt.downloaded) {
                    notesView.setPageIndex(page, ppt._id);
                    notesView.ratios = getRatios(page);
                    imgContent.setImageBitmap(BitmapFactory.decodeFile(Info.PPT_PATH + "/" + ppt.file_name));
                    showPPTImg(ppt);
                    textPPTCurPage.setText(page + "/" + chapter.ppt_count);
                }
                break;
            }
        }
        notesView.invalidate();
    }

    /**
     * Forwards a hot-area status change, with its offset, to the view model.
     */
    @Override
    public void onStatusChanged(int offset, int status) {
        havingClassViewModel.changeStatus(offset, status);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        int newIndexTimes;
        if (progress % times <= 50) {
            newIndexTimes = (progress / times + 1) * times;
        } else {
            newIndexTimes = (progress / times + 2) * times;
        }
        if (index_times != newIndexTimes) {
            index_times = newIndexTimes;
            switchPPT();

            textPPTCurPage.setText(getPageIndex() + "/" + getPageNum());
            // Stores the page for this chapter, so the next opening without a page_index extra
            // starts here.
            if (editor != null) {
                editor.putInt(String.valueOf(chapter.id), getPageIndex()).apply();
            }
            // A drag of the thumb takes the new page's slide id and question markers, as
            // setPageIndex() does for the buttons and swipes.
            if (b) {
                pageIndex = getPageIndex();
                for (Ppt_Item e : havingClassViewModel.getPpts().getValue().data) {
                    if (e.page_num == pageIndex) pptId = e._id;
                }
                queryQuestionByPptId();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.i("进度条", "被选中");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.i("进度条", "被释放");
    }

    /**
     * Receives the count from the question popup's listener and shows it in the slide menu.
     */
    @Override
    public void answered(int count) {
        popWindowSlide.setQuestionCount(count);
    }

    /**
     * getActiveNetworkInfo() returns null when no network is active, and firstLoad() treats that
     * as a network fault.
     */
    NetworkInfo getNetWorkInfo() {
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = conManager.getActiveNetworkInfo();
        return nInfo;
    }

    @Override
    public void onBackPressed() {
        // A back press while the drag handle is hidden only brings the handle back; the next press
        // leaves.
        if (imgDrag != null && imgDrag.getVisibility() != View.VISIBLE) {
            imgDrag.setVisibility(View.VISIBLE);
        } else {
            // With no edits the activity closes at once. Otherwise the user chooses to save, which
            // finishes after the save result, or to leave without saving.
            if (!notesView.edited) {
                this.finish();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityHavingClass.this);
                alertDialog.setMessage("是否保存笔记？");
                alertDialog.setTitle("提示").setPositiveButton("是", (dialog, which) -> {
                    dialog.dismiss();
                    saveNotes(true);
                }).setNegativeButton("否", (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }).setCancelable(true);
                alertDialog.create().show();
            }
        }
    }

    /**
     * One non-cancelable progress dialog is created on first use and reused; later calls only
     * change its message and show it if it is hidden.
     */
    private void showDialog(String title) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(title);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Page k is stored as (k-1)*100, or as 1 when that is 0 or less, and setProgress() reports the
     * new position to onProgressChanged(), which rounds it to k*100 and switches the slide. For
     * example, page 3 stores 200, the callback turns that into 300 and pageIndex below reads 3.
     * Page 0 from a left swipe on page 1 ends on page 1.
     */
    private void setPageIndex(int page) { //设置页面
        int newIndexTimes = (page - 1) * times;
        index_times = newIndexTimes <= 0 ? 1 : newIndexTimes;
        Log.i("切换页码:", String.valueOf(newIndexTimes));
        seeker.setProgress(index_times);
        pageIndex = index_times / times != 0 ? index_times / times : 1;
        // Stores the requested page under the chapter id before the slide id is looked up for the
        // question query.
        if (editor != null) {
            editor.putInt(String.valueOf(chapter.id), page).apply();
        }
        // The first item with the current page number supplies pptId; if none matches, the
        // previous id is kept.
        for (Ppt_Item e : havingClassViewModel.getPpts().getValue().data) {
            if (e.page_num == getPageIndex()) {
                pptId = e._id;
                break;
            }
        }
        queryQuestionByPptId();  //查询ppt问题
    }

    /**
     * With shapes shown, this fetches the questions asked on the current slide and has the
     * fragment draw them for this page. With shapes hidden, the fragment is given an empty list. A
     * failed fetch only shows a toast.
     */
    public void queryQuestionByPptId() {
        if (notesView.showShape) {
            //条件查询 圈问题
            questionDetailsViewModel.getAskByPptId(pptId).observe(this, data -> {
                if (data.status == Status.SUCCESS) {
                    pptQuestionFragment.drawQuestionPicture(data.data, pptId, chapter, pageIndex);//画图
                } else {
                    Toast.makeText(ActivityHavingClass.this, "加载失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            pptQuestionFragment.drawQuestionPicture(new ArrayList<>(), pptId, chapter, pageIndex);
        }
    }

    /**
     * N pages need N-1 steps of times, so 12 pages give a max of 1100, and getPageNum() turns 1100
     * back into 12.
     */
    private void setPageNum(int num) {
        int max = (num - 1) * times;
        seeker.setMax(max);
    }

    /**
     * Integer division turns 300 into page 3. Values under 100, such as the 1 stored for page 1,
     * give page 1, and so does a bar whose max is 0, which is the case for a single page or before
     * the count is set.
     */
    final int getPageIndex() {
        int pageIndex = (index_times / times == 0 ? 1 : index_times / times);
        if (seeker.getMax() == 0) {
            pageIndex = 1;
        }
        Log.i("当前页码", String.valueOf(pageIndex));
        return pageIndex;
    }

    private int getPageNum() {
        return seeker.getMax() / times + 1;
    }

    @Override
    protected void onDestroy() {
        // The download spinner is closed before the activity is destroyed, so its window does not
        // outlive it.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onSwitch(boolean isRight) {
        // Swipes from the notes view turn the page through setPageIndex(); going left from page 1
        // stays on page 1, because that method floors the value.
        if (isRight) setPageIndex(getPageIndex() + 1);
        else setPageIndex(getPageIndex() - 1);
    }
}
