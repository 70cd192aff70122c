/*
 * Shows one student's question-and-reply thread, fetched from a server as XML, and lets the user
 * page through it, refresh it, post questions, reply, delete and open a payment screen. onCreate
 * reads the institute and student, picks admin mode from the application level, binds the adapter
 * to the shared `list` and starts a worker that fetches the first page. Each worker calls
 * DBHandler off the UI thread and posts the XML string to `handler`. The handler appends an older
 * page through setContentList or prepends newer rows through setContentListUpdate. A trailing
 * QnaData with messageID -1 acts as the "more" row, and its view installs the scroll listener that
 * requests the next page.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.GCMIntentService;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QnaListActivity extends Activity 
{
    /**
     * Backing list shared with the adapter. Newest rows sit at index 0, older pages are appended
     * at the end, and when more pages exist the last element is the messageID -1 "more" row.
     */
    public ArrayList<QnaData> list = null;
    /**
     * Stays -1 until onCreate reads it from the intent or the saved state; it is sent with every
     * server call.
     */
    public int studentID = -1;
    public String studentName = "";
    /**
     * True when the last page filled all 16 requested rows, meaning a "more" row was appended
     * after it.
     */
    private boolean bListAdd = false;
    /**
     * Paging cursor: the messageID of the last real row appended by setContentList, passed to
     * SelectQnaByStudent for the next page.
     */
    private int messageID = 0;
    /**
     * Cursor value already requested. onScroll fires many times while the "more" row is visible,
     * and this lets startThreadMoreItem start at most one fetch per cursor.
     */
    private int oldMessageID = 0;
    public static QnaListActivity context = null;
    public ListView mListView;
    public int myInstituteID;
    AndromedaApplication myApp = null;
    /**
     * Most recently started worker; CleanUp interrupts only this one.
     */
    Thread mThread = null;
    /**
     * Set from myApp.iLevel in onCreate. It selects the direction flag sent with a new question (0
     * when true, 1 otherwise), the push target, and which delete and placeholder views each row
     * shows.
     */
    boolean bAdmin = false;
    /**
     * Created in onCreate on the main thread, so runnables posted by setListUpdate run on the UI
     * thread.
     */
    private Handler listHandler = null;
    /**
     * The compose popup currently open. The new-question and reply popups both assign it when
     * shown, so close and send handlers always act on the most recent one.
     */
    Dialog qnaadddialog = null;
    public QnaListActivityAdapter listAdapter;
    /**
     * Clears the new-message notification. If the application-wide bRefreshQna flag is set, it
     * fetches rows newer than the top of the list once and resets the flag.
     */
    @Override
    public void onResume() 
    {
        super.onResume();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(GCMIntentService.NEW_MESSAGE);
        if(myApp.bRefreshQna == true)
        {
            startThreadUpdateItem();
            myApp.bRefreshQna = false;
        }
    }
    /**
     * A "Refresh" extra starts an update fetch. The shared flag is set and reset around the call,
     * so it is false afterwards and a following onResume does not fetch again.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        boolean bRefresh = intent.getBooleanExtra("Refresh", false);
        if(bRefresh)
        {
            myApp.bRefreshQna = true;
            startThreadUpdateItem();
            myApp.bRefreshQna = false;            
        }
    }
    /**
     * Saves the three identity values so a recreated activity can restore them in onCreate without
     * relying on the launching intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        outState.putInt("InstituteID", myInstituteID);
        outState.putString("StudentName", studentName);
        outState.putInt("StudentID", studentID);
    }
    /**
     * Reads identity, builds the title, the compose button and the adapter, then starts the first
     * page fetch on a daemon worker. The list and adapter must exist before that worker runs,
     * because setDownloadData and setContentList use them.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        myApp = (AndromedaApplication)this.getApplication();
        myApp.bRefreshQna = false;
        listHandler = new Handler();
        // Levels 1 and 3 turn on admin mode; every other level is treated as non-admin.
        switch(myApp.iLevel)
        {
        case 1:
        case 3:
            bAdmin = true;
            break;
        default:
            bAdmin = false;
            break;
        }
        // On first creation the values come from the intent, with the field defaults kept for
        // absent int extras. After recreation they come from the bundle written by
        // onSaveInstanceState, where the institute defaults to -1.
        if(savedInstanceState == null)
        {
            Intent i = getIntent();
            if(i != null)
            {
                myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
                studentName = i.getStringExtra("StudentName");
                studentID = i.getIntExtra("StudentID", studentID);
            }            
        }
        else 
        {
            myInstituteID = savedInstanceState.getInt("InstituteID", -1);
            studentName = savedInstanceState.getString("StudentName");
            studentID = savedInstanceState.getInt("StudentID", studentID);
        }
        setContentView(R.layout.chatting_main);
        TextView titleText = (TextView)findViewById(R.id.header);
        titleText.setText(getResources().getString(R.string.qna) + " (" + studentName + ")");
        // Opens a popup for composing a new question; the send logic is wired before the dialog is
        // created.
        final Button newButton = (Button) this.findViewById(R.id.btnChatReply2);
        newButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = li.inflate(R.layout.chatting_popup, null);
                
                final Button btnClose = (Button)view.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(new OnClickListener() {
                    public void onClick(View view)
                    {
                        qnaadddialog.dismiss();
                    }
                });
                final Button btnChatReply = (Button)view.findViewById(R.id.btnChatReply);
                btnChatReply.setOnClickListener(new OnClickListener() {
                    public void onClick(View v)
                    {
                        // Shows the spinner and disables the send button, so repeated taps cannot
                        // start a second request while this one runs.
                        ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                        loadingBar.setVisibility(View.VISIBLE);
                        v.setEnabled(false);
                        String _message = "";
                        try 
                        { 
                            // Single quotes are turned into double quotes, then the text is
                            // URL-encoded as UTF-8. Java always supports UTF-8, so the catch
                            // leaves `_message` empty only in theory.
                            _message = URLEncoder.encode(((TextView)view.findViewById(R.id.feedbackField2)).getText().toString().replace("'", "\""),"UTF-8"); 
                        } 
                        catch (UnsupportedEncodingException e) { }
                        final String message = _message;
                        // The network calls run on a plain thread because Android forbids network
                        // I/O on the main thread. All list and view changes are handed back with
                        // runOnUiThread.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                String result;
                                // The trailing argument is 0 for admins and 1 otherwise. The same
                                // value becomes the row's bToInstitute below, which getView uses
                                // to choose the Chat1 or Chat2 layout.
                                if(bAdmin)
                                {
                                    result = DBHandler.InsertQna("http://dbserver2.academy.example", message, studentID, myInstituteID, 0);
                                }
                                else
                                {
                                    result = DBHandler.InsertQna("http://dbserver2.academy.example", message, studentID, myInstituteID, 1);
                                }
                                // Any response that begins with "ok" counts as success; everything
                                // else, including an empty response, takes the failure branch.
                                if(result.startsWith("ok"))
                                {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = new Date();      
                                    // Falls back to -2 if the ID lookup or parse fails. The
                                    // response's last character is dropped before parsing, so a
                                    // response "88x" yields 88, while a one-character or
                                    // non-numeric response leaves -2.
                                    int _id_message = -2;
                                    try
                                    {
                                        String res = DBHandler.SelectMessageIDByStudentID("http://dbserver2.academy.example", myInstituteID, studentID);
                                        _id_message = Integer.parseInt(res.substring(0, res.length() - 1));
                                    }catch (Exception e) {}
                                    final int id_message = _id_message;
                                    // The local row uses the device clock, in the same yyyy-MM-dd
                                    // HH:mm:ss shape that getView slices into date and time.
                                    final String datetime = dateFormat.format(date);
                                    // The list is only mutated on the UI thread. The new row goes
                                    // to index 0 to keep the newest-first order, and it shows the
                                    // text read back from the popup, not the encoded string that
                                    // was sent.
                                    runOnUiThread(new Runnable() {
                                        public void run()
                                        {
                                            if(bAdmin)
                                            {
                                                list.add(0, new QnaData(id_message, ((TextView)view.findViewById(R.id.feedbackField2)).getText().toString(), studentID, datetime, 0, "", "", ""));
                                            }
                                            else
                                            {
                                                list.add(0, new QnaData(id_message, ((TextView)view.findViewById(R.id.feedbackField2)).getText().toString(), studentID, datetime, 1, "", "", ""));
                                            }
                                            listAdapter.notifyDataSetChanged();
                                            qnaadddialog.dismiss();
                                            mListView.smoothScrollToPosition(0);
                                            ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                                            loadingBar.setVisibility(View.GONE);
                                        }
                                    });
                                    // Runs on the worker after the UI update has been queued.
                                    // Admins notify the student by ID; other users go through
                                    // dopush_to_admin with the institute. The push results are not
                                    // checked.
                                    if(bAdmin)
                                    {
                                        DBHandler.dopush("http://dbserver2.academy.example", 0, "4", "", "" + studentID);
                                    }
                                    else
                                    {
                                        DBHandler.dopush_to_admin("http://dbserver2.academy.example", 0, "4", "", studentID, myInstituteID);
                                    }
                                }
                                else
                                {
                                    // On failure the spinner is hidden and an alert is shown. Its
                                    // confirm button closes both the alert and the compose popup.
                                    runOnUiThread(new Runnable() {
                                        public void run()
                                        {
                                            ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                                            loadingBar.setVisibility(View.GONE);
                                            new AlertDialog.Builder(QnaListActivity.this)
                                            .setTitle(getResources().getString(R.string.wrong))
                                            .setMessage(getResources().getString(R.string.sendfail))
                                            .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                    qnaadddialog.dismiss();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();
                    }
                });
                // The dialog is created only after its buttons are wired. Assigning the field here
                // is what the close and send handlers above dismiss.
                qnaadddialog = new Dialog(QnaListActivity.this);
                qnaadddialog.setContentView(view);
                // The window attributes are copied before show() and reapplied after it. The
                // background is made transparent so only the popup layout's own background is
                // drawn.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(qnaadddialog.getWindow().getAttributes());
                qnaadddialog.show();
                Window window = qnaadddialog.getWindow();
                window.setAttributes(lp);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });
        mListView = (ListView) this.findViewById(R.id.ChattingMainList);
        mListView.setDividerHeight(0);
        mListView.setItemsCanFocus(true);
        list = new ArrayList<QnaData>();
        listAdapter = new QnaListActivityAdapter(this, list);
        mListView.setAdapter(listAdapter);
        mThread = new Thread(initialization);
        mThread.setDaemon(true);
        mThread.start();
    }
    /**
     * Called when the "more" row is bound; it replaces any earlier scroll listener. It fires
     * whenever the last item is visible. For example, with 16 items (15 rows plus "more"),
     * firstVisibleItem 10 and visibleItemCount 6 give 10 + 6 = 16, so the next page is requested.
     * startThreadMoreItem ignores repeats.
     */
    public void setListViewScroll(final View viewMore)
    {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The check for a positive count skips an empty list, where 0 + 0 would equal 0
                // and trigger a fetch.
                if ((totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) == totalItemCount)) 
                {
                    startThreadMoreItem(viewMore);
                }
            }
        });
    }
    /**
     * Worker body for paging: it fetches a page and posts it as what 0, with the XML string as the
     * message object, to the UI-thread handler.
     */
    private Runnable initialization = new Runnable()
    {
        public void run()
        {
            handler.sendMessage(Message.obtain(handler, 0, 0, 0, setDownloadData()));
        }
    };
    /**
     * Worker body for refresh: it fetches rows newer than the top row and posts them as what 1.
     */
    private Runnable initializationUpdate = new Runnable()
    {
        public void run()
        {
            handler.sendMessage(Message.obtain(handler, 1, 0, 0, setDownloadUpdateData()));
        }
    };
    /**
     * Created during field initialisation on the thread that builds the activity, which is the
     * main thread. handleMessage therefore runs on the UI thread and may touch the list and views.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
            switch(msg.what)
            {
            case 0:
                setContentList((String)msg.obj);
                break;
            case 1:
                setContentListUpdate((String)msg.obj);
                break;
            }
        };
    };
    /**
     * Uses the messageID of the first list element (the newest) as the cursor, or -1 when the list
     * is empty. This runs on the worker thread.
     */
    private String setDownloadUpdateData()
    {
        int latestMessageID = -1;
        if(list.size() > 0)
        {
            latestMessageID = list.get(0).messageID;
        }
        return DBHandler.SelectUpdatedQnaByStudent("http://dbserver2.academy.example", studentID, myInstituteID, latestMessageID);
    }
    /**
     * Prepends newer rows. Nodes are walked from last to first and each one is inserted at index
     * 0, so the node order is kept at the top: nodes A, B, C are inserted as C, then B, then A,
     * and the list starts A, B, C.
     */
    public void setContentListUpdate(String xml)
    {
        if(xml != "")
        {
            try 
            {
                NodeList contents = Helper.getXMLNodeList(xml);
                int length = contents.getLength();
                if(length != 0)
                {
                    for(int j = length - 1; j >= 0; j--)
                    {
                        Node item = contents.item(j);
                        NamedNodeMap Attrs = item.getAttributes();
                        // Attributes are read by position, so the server must send them in the
                        // order these indices expect. A parse failure jumps to the empty catch,
                        // leaving any rows already inserted without a list refresh.
                        QnaData qnadata = new QnaData( Integer.parseInt(Attrs.item(0).getNodeValue())
                                                      , Attrs.item(1).getNodeValue()        // Message
                                                      , Integer.parseInt(Attrs.item(2).getNodeValue())        // StudentID
                                                      , Attrs.item(3).getNodeValue()        // datetime
                                                      , Integer.parseInt(Attrs.item(4).getNodeValue())
                                                      , ""                                            // Reply
                                                      , Attrs.item(5).getNodeValue()
                                                      , Attrs.item(6).getNodeValue()
                                                      , Integer.parseInt(Attrs.item(7).getNodeValue())
                                                      , Integer.parseInt(Attrs.item(8).getNodeValue()));
                        list.add(0, qnadata);
                    }
                    // Normal transcript mode only auto-scrolls to the end when the user is already
                    // at the bottom.
                    mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    setListUpdate();
                }
            }
            catch (Exception e) { }
        }
        else if(!isFinishing())
        {
            new AlertDialog.Builder(this)
            .setTitle("Warning")
            .setMessage(getResources().getString(R.string.networkfail))
            .setPositiveButton(getResources().getString(R.string.confirm), null)
            .show();
        }
        // The spinner is hidden on every path, including parse errors and empty results.
        ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);
    }
    /**
     * Requests 16 rows after the messageID cursor (0 before the first page). The boolean tells the
     * server whether this is the first load, which is true while the list is empty.
     */
    private String setDownloadData()
    {
        int firstLoad = 0;
        if (list.size() <= 0) firstLoad = 1;
        return DBHandler.SelectQnaByStudent("http://dbserver2.academy.example", studentID, myInstituteID, (firstLoad == 1), messageID, 16);
    }
    /**
     * Appends one older page. Asking for 16 rows and showing 15 lets the extra row signal that
     * more pages exist without a separate count request. For example, a 16-node reply adds 15 rows
     * plus a "more" row, and a 9-node reply adds 9 rows and none. A reply with zero nodes changes
     * nothing, including messageID.
     */
    public void setContentList(String xml)
    {
        int index = 0, firstLoad = 0;
        int lastMessageID = 0;
        if(xml != "")
        {
            try 
            {
                NodeList contents = Helper.getXMLNodeList(xml);
                int length = contents.getLength();
                if(length != 0)
                {
                    // A full page of 16 means more rows remain: show 15 and a "more" row
                    if(length == 16)
                    {
                        bListAdd = true;
                        length = 15;
                    }
                    else
                    {
                        bListAdd = false;
                    }
                    // For later pages this relies on the list's last element being the "more" row
                    // added by the previous full page.
                    index = list.size();
                    // Drop the previous "more" row before appending the next page
                    if (index <= 0) firstLoad = 1;
                    else list.remove(index - 1);
                    for(int j = 0; j < length; j++)
                    {
                        Node item = contents.item(j);
                        NamedNodeMap Attrs = item.getAttributes();
                        QnaData qnadata = new QnaData( Integer.parseInt(Attrs.item(0).getNodeValue())
                                                      , Attrs.item(1).getNodeValue()        // Message
                                                      , Integer.parseInt(Attrs.item(2).getNodeValue())        // StudentID
                                                      , Attrs.item(3).getNodeValue()        // datetime
                                                      , Integer.parseInt(Attrs.item(4).getNodeValue())
                                                      , ""                                            // Reply
                                                      , Attrs.item(5).getNodeValue()
                                                      , Attrs.item(6).getNodeValue()
                                                      , Integer.parseInt(Attrs.item(7).getNodeValue())
                                                      , Integer.parseInt(Attrs.item(8).getNodeValue()));
                        list.add(qnadata);
                        lastMessageID = qnadata.messageID;
                        if(firstLoad == 0 && j == 0)
                        {
                            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                            setListUpdate();
                        }
                    }
                    // The sentinel row (messageID -1) is what getView turns into the "more" row.
                    if(bListAdd)
                    {
                        list.add(new QnaData(-1, "", -1, "", -1, "", "", ""));
                    }
                    // On the first page the transcript mode is left unchanged and a refresh is
                    // posted. On later pages auto-scrolling is disabled, so appending older rows
                    // does not move the user's position.
                    if(firstLoad != 0)
                    {
                        setListUpdate();
                    }
                    else
                    {
                        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                    // Advancing the cursor here is what lets startThreadMoreItem's guard allow the
                    // next fetch.
                    messageID = lastMessageID;
                }
            }
            catch (Exception e){ }
        }
        else if(!isFinishing())
        {
            new AlertDialog.Builder(this)
            .setTitle("Warning")
            .setMessage(getResources().getString(R.string.networkfail))
            .setPositiveButton(getResources().getString(R.string.confirm), null)
            .show();
        }
        ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);
    }
    /**
     * Turns a row view into the "more" row: it hides both message layouts, shows layout_more, and
     * attaches the paging scroll listener. The touch listener returns true for every event, so
     * touches on this row are consumed and only keep its background transparent.
     */
    public void setMoreItem(View view)
    {
        view.findViewById(R.id.Chat1).setVisibility(View.GONE);
        view.findViewById(R.id.Chat2).setVisibility(View.GONE);
        view.findViewById(R.id.layout_more).setVisibility(View.VISIBLE);
        view.setBackgroundColor(Color.TRANSPARENT);
        setListViewScroll(view);
        view.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setBackgroundColor(Color.TRANSPARENT);
                else if(event.getAction() == MotionEvent.ACTION_MOVE)
                    ;
                else if(event.getAction() == MotionEvent.ACTION_UP)
                    v.setBackgroundColor(Color.TRANSPARENT);
                else
                    v.setBackgroundColor(Color.TRANSPARENT);
                return true;
            }
        });
    }
    /**
     * Starts a page fetch only when the cursor has moved since the last request. Before the first
     * page, oldMessageID 0 differs from the first page's last ID, so the first scroll to "more"
     * fetches. Further onScroll calls are ignored until setContentList advances messageID. The
     * view argument is not used.
     */
    public void startThreadMoreItem(View view)
    {
        if(oldMessageID != messageID)
        {
            oldMessageID = messageID;
            mThread = new Thread(initialization);
            mThread.setDaemon(true);
            mThread.start();
        }
    }
    /**
     * No duplicate check: each call starts a new daemon worker and replaces the mThread reference.
     */
    public void startThreadUpdateItem()
    {
        mThread = new Thread(initializationUpdate);
        mThread.setDaemon(true);
        mThread.start();
    }
    /**
     * Interrupts the latest worker if it is still running, then finishes the activity. It is
     * reached from both the back press and onDestroy.
     */
    public void CleanUp()
    {
        if(mThread != null && mThread.isAlive())
        {
            mThread.interrupt();
        }
        finish();
    }
    public void onBackPressed()
    {
        super.onBackPressed();
        CleanUp();
    }
    @Override
    public void onDestroy()
    {
        CleanUp();
        super.onDestroy();
    }
    /**
     * Posts the notify to the main looper instead of calling it directly, so the adapter refresh
     * runs after the current message has been handled.
     */
    public void setListUpdate()
    {
        listHandler.post(new Runnable() {
            public void run()
            {
                listAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Wraps the same ArrayList object as `list`, so changes made by the activity appear after
     * notifyDataSetChanged. The layout resource 0 is never used, because getView inflates its own
     * layout.
     */
    public class QnaListActivityAdapter extends ArrayAdapter<QnaData>
    {
        public LayoutInflater mLi = null;
        public ArrayList<QnaData> mItem;
        public QnaListActivityAdapter(Activity activity, ArrayList<QnaData> arr){
            super(activity, 0, arr);
            mLi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItem = arr;
        }
        @Override
        public View getView(final int pos, View view, ViewGroup parent)
        {
            final QnaData dt = mItem.get(pos);
            if(null == view)
            {
                view = mLi.inflate(R.layout.chatting_main_item, parent, false);
            }
            // After confirmation, deletes the whole entry on the server by dt.messageID. On "ok"
            // it removes dt from the list; ArrayList.remove(Object) drops the first element equal
            // to it. On failure it shows an alert.
            final OnClickListener deleteListener = new OnClickListener() {
                @Override
                public void onClick(final View view)
                {
                    new AlertDialog.Builder(QnaListActivity.this)
                    .setTitle(getResources().getString(R.string.askdelete))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                            loadingBar.setVisibility(View.VISIBLE);
                            Thread thread = new Thread(new Runnable() {
                                public void run() 
                                {
                                    String result = DBHandler.DeleteQna("http://dbserver2.academy.example", dt.messageID, studentID, myInstituteID);
                                    if(result.startsWith("ok"))
                                    {
                                        runOnUiThread(new Runnable() {
                                            public void run()
                                            {
                                                list.remove(dt);
                                                listAdapter.notifyDataSetChanged();
                                                ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        runOnUiThread(new Runnable() {
                                            public void run()
                                            {
                                                ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                                                loadingBar.setVisibility(View.GONE);
                                                new AlertDialog.Builder(QnaListActivity.this)
                                                .setTitle(getResources().getString(R.string.wrong))
                                                .setMessage(getResources().getString(R.string.deletefail))
                                                .setPositiveButton(getResources().getString(R.string.confirm), null)
                                                .show();
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })            
                    .show();
                }
            };
            // Deletes only the reply on the server. On success it clears dt.reply, so the next
            // bind shows the no-reply state, since getView checks reply length 0.
            final OnClickListener deleteReplyListener = new OnClickListener() {
                @Override
                public void onClick(final View view)
                {
                    new AlertDialog.Builder(QnaListActivity.this)
                    .setTitle(getResources().getString(R.string.askdelete))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                            loadingBar.setVisibility(View.VISIBLE);
                            Thread thread = new Thread(new Runnable() {
                                public void run() 
                                {
                                    String result = DBHandler.DeleteQnaOnlyA("http://dbserver2.academy.example", dt.messageID, studentID, myInstituteID);
                                    if(result.startsWith("ok"))
                                    {
                                        runOnUiThread(new Runnable() {
                                            public void run()
                                            {
                                                dt.reply = "";
                                                listAdapter.notifyDataSetChanged();
                                                ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        runOnUiThread(new Runnable() {
                                            public void run()
                                            {
                                                ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                                                loadingBar.setVisibility(View.GONE);
                                                new AlertDialog.Builder(QnaListActivity.this)
                                                .setTitle(getResources().getString(R.string.wrong))
                                                .setMessage(getResources().getString(R.string.deletefail))
                                                .setPositiveButton(getResources().getString(R.string.confirm), null)
                                                .show();
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })            
                    .show();
                }
            };
            // Opens the compose popup to reply to `dt`. Unlike a new question, the text is
            // URL-encoded without quote replacement.
            final OnClickListener replyListener = new OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View view2 = li.inflate(R.layout.chatting_popup, null);
                    final Button btnClose = (Button)view2.findViewById(R.id.btnClose);
                    btnClose.setOnClickListener(new OnClickListener() {
                        public void onClick(View view)
                        {
                            qnaadddialog.dismiss();
                        }
                    });
                    final Button btnChatReply = (Button)view2.findViewById(R.id.btnChatReply);
                    btnChatReply.setOnClickListener(new OnClickListener() {
                        public void onClick(View v)
                        {
                            ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                            loadingBar.setVisibility(View.VISIBLE);
                            v.setEnabled(false);
                            String _message = "";
                            try 
                            { 
                                _message = URLEncoder.encode(((TextView)view2.findViewById(R.id.feedbackField2)).getText().toString(), "UTF-8"); 
                            } 
                            catch (UnsupportedEncodingException e) { }
                            final String message = _message;
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    // On success dt.messageID is replaced by the ID fetched
                                    // afterwards (-2 if that lookup fails). Because
                                    // setDownloadUpdateData takes its cursor from the first list
                                    // element, this also moves the refresh cursor when dt is the
                                    // top row.
                                    String result = DBHandler.InsertQnaAddA("http://dbserver2.academy.example", dt.messageID, message, studentID, myInstituteID);
                                    if(result.startsWith("ok"))
                                    {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date date = new Date();      
                                        int _id_message = -2;
                                        try
                                        {
                                            String res = DBHandler.SelectMessageIDByStudentID("http://dbserver2.academy.example", myInstituteID, studentID);
                                            _id_message = Integer.parseInt(res.substring(0, res.length() - 1));
                                        }catch (Exception e) {}
                                        final int id_message = _id_message;
                                        final String datetime = dateFormat.format(date);
                                        runOnUiThread(new Runnable() {
                                            public void run()
                                            {
                                                dt.reply = ((TextView)view2.findViewById(R.id.feedbackField2)).getText().toString();
                                                dt.messageID = id_message;
                                                dt.replydatetime = datetime;
                                                listAdapter.notifyDataSetChanged();
                                                qnaadddialog.dismiss();
                                                ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                                        // Non-admin replies pass 1 as the second argument to
                                        // dopush_to_admin, while new questions pass 0.
                                        if(bAdmin)
                                        {
                                            DBHandler.dopush("http://dbserver2.academy.example", 0, "4", "", "" + studentID);
                                        }
                                        else
                                        {
                                            DBHandler.dopush_to_admin("http://dbserver2.academy.example", 1, "4", "", studentID, myInstituteID);
                                        }
                                    }
                                    else
                                    {
                                        // On failure the alert is shown and then the compose popup
                                        // is closed, so only the alert stays on screen.
                                        runOnUiThread(new Runnable() {
                                            public void run()
                                            {
                                                new AlertDialog.Builder(QnaListActivity.this)
                                                .setTitle(getResources().getString(R.string.wrong))
                                                .setMessage(getResources().getString(R.string.sendfail))
                                                .setPositiveButton(getResources().getString(R.string.confirm), null)
                                                .show();
                                                qnaadddialog.dismiss();
                                                ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        }
                    });
                    qnaadddialog = new Dialog(QnaListActivity.this);
                    qnaadddialog.setContentView(view2);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(qnaadddialog.getWindow().getAttributes());
                    qnaadddialog.show();
                    Window window = qnaadddialog.getWindow();
                    window.setAttributes(lp);
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            };
            // In each layout one delete button removes the whole entry and the other removes only
            // the reply. Both save buttons open the reply popup.
            view.findViewById(R.id.btnChatDelete).setOnClickListener(deleteListener);
            view.findViewById(R.id.btnChatDelete3).setOnClickListener(deleteListener);
            view.findViewById(R.id.btnChatDelete2).setOnClickListener(deleteReplyListener);
            view.findViewById(R.id.btnChatDelete4).setOnClickListener(deleteReplyListener);
            view.findViewById(R.id.btnChatSave1).setOnClickListener(replyListener);
            view.findViewById(R.id.btnChatSave2).setOnClickListener(replyListener);
            // The pay button is hidden on every bind and only re-shown for qualifying rows below,
            // so a recycled view does not keep it.
            view.findViewById(R.id.btnCard).setVisibility(View.GONE);
            // messageID -1 marks the sentinel "more" row; every other row is a real entry.
            if(dt.messageID != -1)
            {
                view.findViewById(R.id.layout_more).setVisibility(View.GONE);
                // bToInstitute 1 uses the Chat1 layout; any other value uses Chat2.
                if(dt.bToInstitute == 1)
                {
                    view.findViewById(R.id.Chat1).setVisibility(View.VISIBLE);
                    // The timestamps below are split by position: characters 0 to 10 give the
                    // yyyy-MM-dd part and 11 to 16 give HH:mm. A string shorter than 16 characters
                    // throws StringIndexOutOfBoundsException.
                    view.findViewById(R.id.Chat2).setVisibility(View.GONE);
                    ((TextView)view.findViewById(R.id.textChat)).setText(dt.message);
                    ((TextView)view.findViewById(R.id.textChatDate)).setText(dt.messagedatetime.substring(0, 10));
                    ((TextView)view.findViewById(R.id.textChatTime)).setText(dt.messagedatetime.substring(11, 16));
                    if(dt.reply.length() == 0)
                    {
                        view.findViewById(R.id.ChatTeacher2).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ChatTeacher3).setVisibility(View.GONE);
                    }
                    else
                    {
                        view.findViewById(R.id.ChatTeacher2).setVisibility(View.GONE);
                        view.findViewById(R.id.ChatTeacher3).setVisibility(View.VISIBLE);
                        ((TextView)view.findViewById(R.id.textChat2)).setText(dt.reply);
                        ((TextView)view.findViewById(R.id.textChatDate2)).setText(dt.replydatetime.substring(0, 10));
                        ((TextView)view.findViewById(R.id.textChatTime2)).setText(dt.replydatetime.substring(11, 16));
                    }
                    // Admins get the reply-delete button here. Non-admins get the whole-entry
                    // delete, and the no-reply placeholder is hidden for them even when no reply
                    // exists.
                    if(bAdmin)
                    {
                        view.findViewById(R.id.btnChatDelete).setVisibility(View.GONE);
                        view.findViewById(R.id.btnChatDelete2).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        view.findViewById(R.id.ChatTeacher2).setVisibility(View.GONE);
                        view.findViewById(R.id.btnChatDelete).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btnChatDelete2).setVisibility(View.GONE);
                    }
                }
                else
                {
                    view.findViewById(R.id.Chat1).setVisibility(View.GONE);
                    view.findViewById(R.id.Chat2).setVisibility(View.VISIBLE);
                    String msg = dt.message;
                    // Keeps only the text before the marker, also dropping the one character just
                    // before it. For example, with the marker at index 20, characters 0 to 18 are
                    // shown.
                    if(msg.indexOf("!----------!") >= 0) msg = msg.substring(0, msg.indexOf("!----------!") - 1);
                    // The pay button is shown only when bit value 8 of myApp.Customization is set,
                    // the viewer is not an admin, tuition is positive and bPay is 1. It opens
                    // PayWebViewActivity with the identity, the message ID and the amount.
                    // FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top.
                    if((myApp.Customization & 8) > 0 && !bAdmin && dt.tuition > 0 && dt.bPay == 1)
                    {
                        view.findViewById(R.id.btnCard).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btnCard).setOnClickListener(new OnClickListener() {
                            public void onClick(View view)
                            {                                
                                Intent i = new Intent(QnaListActivity.this, PayWebViewActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                i.putExtra("StudentName", studentName);
                                i.putExtra("StudentID", studentID);
                                i.putExtra("InstituteID", myInstituteID);
                                i.putExtra("MessageID", dt.messageID);
                                i.putExtra("Amount", dt.tuition);
                                startActivity(i);   
                            }
                        });
                    }
                    ((TextView)view.findViewById(R.id.textChat3)).setText(msg);
                    ((TextView)view.findViewById(R.id.textChatDate3)).setText(dt.messagedatetime.substring(0, 10));
                    ((TextView)view.findViewById(R.id.textChatTime3)).setText(dt.messagedatetime.substring(11, 16));
                    if(dt.reply.length() == 0)
                    {
                        view.findViewById(R.id.ChatMom2).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ChatMom3).setVisibility(View.GONE);
                    }
                    else
                    {
                        view.findViewById(R.id.ChatMom2).setVisibility(View.GONE);
                        view.findViewById(R.id.ChatMom3).setVisibility(View.VISIBLE);
                        ((TextView)view.findViewById(R.id.textChat4)).setText(dt.reply);
                        ((TextView)view.findViewById(R.id.textChatDate4)).setText(dt.replydatetime.substring(0, 10));
                        ((TextView)view.findViewById(R.id.textChatTime4)).setText(dt.replydatetime.substring(11, 16));
                    }
                    // Admins hide the no-reply placeholder and can delete the whole entry.
                    // Non-admins can only delete the reply.
                    if(bAdmin)
                    {
                        view.findViewById(R.id.ChatMom2).setVisibility(View.GONE);
                        view.findViewById(R.id.btnChatDelete3).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btnChatDelete4).setVisibility(View.GONE);
                    }
                    else
                    {
                        view.findViewById(R.id.btnChatDelete3).setVisibility(View.GONE);
                        view.findViewById(R.id.btnChatDelete4).setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                // The sentinel row becomes the "more" row, whose scroll listener drives paging.
                setMoreItem(view);
            }
            return view;
        }
    }
}
