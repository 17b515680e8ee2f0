/*
 * Routes tagged debug text to logcat and, while an on-screen panel is attached, also to a TextView
 * and to an in-memory list that can be written to a text file on external storage. One shared
 * instance holds the filter mode, the attached LinearLayout, TextView and ScrollView, and the
 * collected lines. Callers attach a panel with setShowingText, log through debug or error, and
 * detach with removeShowingText. On-screen appends are posted through a Handler created in
 * setShowingText, so they run on the Looper thread that attached the panel, while the list is
 * filled on whichever thread calls debug.
 */
package com.seltalin.omnicfgprivatelib.system;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class DebugMessage
{
    /**
     * Flag values for the mode arguments; each single-bit flag picks its tag from DEBUG_TAGS by
     * bit position, and DEBUG_ALL (0) maps to the first tag.
     */
    public static final int DEBUG_NONE = -1;
    public static final int DEBUG_ALL = 0;
    public static final int DEBUG_NORMAL = 1 << 0;
    public static final int DEBUG_HTTP = 1 << 1;
    public static final int DEBUG_IO = 1 << 2;
    public static final int DEBUG_ACTIVITY = 1 << 3;
    public static final int DEBUG_EXCEPTION = 1 << 4;
    
    private static final int APPEND_MESSAGE = 0;
    private static final int SET_MESSAGE = 1;
    
    /**
     * Indexed by tagLevel: index 0 serves DEBUG_ALL, then one entry per flag bit in order, so a
     * new flag needs a matching entry here.
     */
    private static final String[] DEBUG_TAGS = {"DEBUG_OMNI", "DEBUG_NORMAL", "DEBUG_HTTP", "DEBUG_IO", "DEBUG_ACTIVITY", "DEBUG_EXCEPTION"};

    private static DebugMessage instance = null;
    
    /**
     * Filter applied to logcat output only; DEBUG_ALL lets every tagged message through.
     */
    private int currentDebugMode = DEBUG_ALL;
    private LinearLayout mLayout;
    private TextView mText;
    private ScrollView mScrollView;
    private boolean bShowing = false;
    /**
     * When true, each appended line scrolls mScrollView to the bottom.
     */
    private boolean bScrollBottom = true;
    /**
     * Shared field rewritten by every debug and error call, not a local; -1 means the mode had no
     * matching tag and the message is dropped.
     */
    private int tagLevel = 0;
    private MessageHandler msgHandler;
    /**
     * Timestamped lines captured while the panel is shown; cleared by setShowingText and written
     * out by saveReportInExternalStorage.
     */
    private ArrayList<String> listDebugInfo = new ArrayList<String>();
    /**
     * Absolute path of the last report file, null until a save reaches the file step.
     */
    private String curFilePath;
    
    private static class MessageHandler extends Handler
    {
        /**
         * Held weakly, so a queued message does not itself keep the DebugMessage reachable; a
         * cleared reference or a detached TextView drops the message.
         */
        private final WeakReference<DebugMessage> mTarget;
        
        MessageHandler(DebugMessage target)
        {
            mTarget = new WeakReference<DebugMessage>(target);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            DebugMessage target = mTarget.get();
            if (target == null || target.mText == null) return;
            try
            {
                switch (msg.what)
                {
                    case APPEND_MESSAGE:
                    {
                        // The string already ends in a newline from the format in debug, so
                        // appended lines stay separate.
                        target.mText.append(((String)msg.obj));
                        if (target.mScrollView != null && target.bScrollBottom)
                        {
                            // Scrolling after every append keeps the newest line in view;
                            // setScrollBottom(false) lets older lines be read without being pulled
                            // down.
                            target.mScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                        break;
                    }
                    case SET_MESSAGE:
                    {
                        target.mText.setText("");
                        break;
                    }
                    default:
                        break;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private DebugMessage()
    {
    }

    /**
     * Lazily creates the single shared instance; synchronized so two first callers cannot create
     * two.
     */
    public static synchronized DebugMessage getInstance()
    {
        if (instance == null)
        {
            instance = new DebugMessage();
        }
        return instance;
    }
    
    /**
     * Counts right shifts until the flag reaches zero, which is the position of its highest set
     * bit plus one. Example: DEBUG_HTTP (2) becomes 1 and then 0 in two shifts, giving tagLevel 2
     * and tag DEBUG_HTTP. DEBUG_ALL (0) and any negative flag skip the loop and give 0. A combined
     * flag such as 3 uses its highest bit and also gives 2. Flags of 1 << 5 or above reach 6 or
     * more and become -1.
     */
    private void decideTagLevel(int flag)
    {
        tagLevel = 0;
        while (flag > 0)
        {
            flag = flag >> 1;
            ++tagLevel;
        }
        if (tagLevel >= DEBUG_TAGS.length)
        {
            System.out.println("tag level is " + tagLevel);
            tagLevel = -1;
        }
    }
    
    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the text directly instead of through the handler, so it needs an attached TextView and
     * must run on that view's thread.
     */
    public void clearLogMessage()
    {
        mText.setText("");
    }

    public void debug(String content, int newMode)
    {
    	decideTagLevel(newMode);
        if (tagLevel != -1)
        {
		    // Logcat output passes when the filter is DEBUG_ALL, or when the bits shared by filter
		    // and message mode are exactly DEBUG_NORMAL. For example, filter 3 with mode 1 gives 1
		    // and logs, while filter 3 with mode 2 gives 2 and does not.
		    if ((currentDebugMode & newMode) == DEBUG_NORMAL || currentDebugMode == DEBUG_ALL)
		    {
	            Log.d(DEBUG_TAGS[tagLevel], content); 
		    }
            // On-screen capture ignores the logcat filter: any message with a valid tag is shown
            // and stored while a panel is attached and showing.
            if (mLayout != null && mText != null && bShowing)
            {
                // Time-stamped to the millisecond with a fresh formatter on each call; the
                // trailing newline separates lines both on screen and in the saved file.
                String strDebug = String.format("%s  %s\n", new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime()), content);
                Message message = Message.obtain();
                message.what = APPEND_MESSAGE;
                message.obj = strDebug;
                msgHandler.sendMessage(message);
                listDebugInfo.add(strDebug);
            }
        }
    }

    /**
     * Writes the throwable to logcat under the same tag and filter rules as debug, but never shows
     * or stores the message.
     */
    public void error(String content, int newMode, Throwable e)
    {
    	decideTagLevel(newMode);
        if (tagLevel != -1)
        {
		    if ((currentDebugMode & newMode) == DEBUG_NORMAL || currentDebugMode == DEBUG_ALL)
		    {
	            Log.e(DEBUG_TAGS[tagLevel], content, e); 
		    }
        }
    }
    
    public String getFilePath()
    {
        return curFilePath;
    }
    
    /**
     * Hides and detaches the panel, after which debug stops capturing because mLayout and mText
     * are null; nothing happens if no panel is attached.
     */
    public void removeShowingText()
    {
        if (mText != null && mLayout != null)
        {
            mText.setText("");
            mLayout.setVisibility(View.GONE);
            mLayout = null;
            mText = null;
            bShowing = false;
        }
    }
    
    /**
     * Pauses or resumes capture without detaching the panel; it has no visible effect while no
     * panel is attached, since debug also needs mLayout and mText.
     */
    public void reverseShowingState()
    {
        bShowing = !bShowing;
    }
    
    /**
     * Returns silently when external storage is not mounted or the OMNICONFIG directory can't be
     * made.
     */
    public void saveReportInExternalStorage()
    {
        if (!isExternalStorageWritable())
        {
            return;
        }

        String path = Environment.getExternalStorageDirectory().toString();
        File dir = new File(path + "/OMNICONFIG");
        boolean bExist = dir.exists();
        if (!bExist)
        {
            bExist = dir.mkdirs();
        }
        if (bExist)
        {
            // One file name per calendar day, so a second save on the same day opens the same file
            // and, because the stream is not in append mode, replaces its contents.
            String strFileName = String.format("%s_report_private.txt", new SimpleDateFormat("yyyy-MM-dd_", Locale.getDefault()).format(Calendar.getInstance().getTime()));
            File file = new File(dir, strFileName);
            // Recorded before writing, so getFilePath returns this path even if the write below
            // fails.
            curFilePath = file.getAbsolutePath();
            try
            {
                FileOutputStream f = new FileOutputStream(file);
                
                for (String content : listDebugInfo)
                {
                    // Encoded with the platform default charset.
                    f.write(content.getBytes());
                }

                f.flush();
                f.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void setCurrentDebugMode(int newMode)
    {
        currentDebugMode = newMode;
    }

    public void setScrollBottom(boolean bAble)
    {
        bScrollBottom = bAble;
    }

    public void setScrollView(ScrollView sv)
    {
        mScrollView = sv;
    }

    /**
     * Must be called on a thread with a Looper, because the new Handler binds to the calling
     * thread; starting capture clears previously collected lines.
     */
    public void setShowingText(LinearLayout layout, TextView text)
    {
        listDebugInfo.clear();
        msgHandler = new MessageHandler(this);
        mLayout = layout;
        mText = text;
        bShowing = true;
        mLayout.setVisibility(View.VISIBLE);
        // Lets the TextView scroll its own content when no ScrollView is set.
        mText.setMovementMethod(new ScrollingMovementMethod());
    }
}
