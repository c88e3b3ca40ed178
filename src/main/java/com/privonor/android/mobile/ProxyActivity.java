/*
 * A caller passes a listener to open, which launches this transparent activity and hands the
 * listener the running instance so it can start other activities from it. The process-wide
 * RequestManager joins the two sides: it gives each call a numbered Request, puts the number in
 * the launch intent, and onCreate removes the matching Request to find its listener. The activity
 * then reports its close exactly once: with a Result from onActivityResult, with null when it
 * resumes after a pause, or with null from onDestroy. The mWasAlreadyClosed flag keeps these three
 * paths from reporting twice.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public final class ProxyActivity extends AppCompatActivity
{
    private static final class Request
    {
        public final int id;
        public final IListener listener;

        public Request(int id, IListener listener)
        {
            this.id = id;
            this.listener = listener;
        }
    }

    private static final class RequestManager
    {
        private static final int MAX_NUM_ACTIVITIES = 4;
        /**
         * The extra key is eight uppercase hex digits built from the hashCode of a fixed string,
         * so it is the same on every launch and every process.
         */
        private static final String INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID = String.format(
                "%08X",
                "__Privonor_ProxyActivity_INTERNAL".hashCode()
        );

        private static final class InstanceHolder
        {
            public static final RequestManager instance = new RequestManager();
        }

        public static RequestManager getInstance()
        {
            return InstanceHolder.instance;
        }

        private final FreeIdList idAllocator;
        private final ArrayList<Request> pendingRequests;

        private RequestManager()
        {
            // MAX_NUM_ACTIVITIES is the capacity handed to the allocator; startActivity treats any
            // id of zero or below from alloc as exhaustion.
            this.idAllocator = new FreeIdList(MAX_NUM_ACTIVITIES);
            this.pendingRequests = new ArrayList<>();
        }

        public Request popPendingRequest(Intent intent)
        {
            // A missing extra reads as 0 and fails the positive check, so intents not built by
            // startActivity yield null. A matched Request is removed from the list, so only one
            // activity can claim it.
            final int pendingId = intent.getIntExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, 0);
            if (pendingId > 0) {
                for (int i = 0; i < pendingRequests.size(); ++i) {
                    Request request = pendingRequests.get(i);
                    if (request.id == pendingId) {
                        pendingRequests.remove(i);
                        return request;
                    }
                }
            }

            return null;
        }

        public void startActivity(Activity activity, IListener listener) throws Exception
        {
            final int id = idAllocator.alloc();
            if (id <= 0) {
                throw new Exception("Too many pending activities (cannot allocate a new ID for proxy activity)");
            }

            // Wraps the caller's listener so the id goes back to the allocator on close, before
            // the caller is told. A callback that calls open again can therefore reuse it. A null
            // caller listener is allowed and only loses the forwarding.
            final IListener decoratedListener = new IListener() {
                @Override
                public void onProxyActivityOpened(Activity activity)
                {
                    if (listener != null) {
                        listener.onProxyActivityOpened(activity);
                    }
                }

                @Override
                public void onProxyActivityClosed(Result result)
                {
                    idAllocator.free(id);
                    if (listener != null) {
                        listener.onProxyActivityClosed(result);
                    }
                }
            };

            final Intent intent = new Intent(activity, ProxyActivity.class);
            intent.putExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // The Request is stored before the launch so it is already in the list when the new
            // activity's onCreate runs popPendingRequest.
            pendingRequests.add(new Request(id, decoratedListener));

            activity.startActivity(intent);
        }
    }

    public static final class Result
    {
        private final int requestCode;
        private final int code;
        private final Intent data;

        Result(int requestCode, int code, Intent data)
        {
            this.requestCode = requestCode;
            this.code = code;
            this.data = data;
        }

        public final int getCode()
        {
            return code;
        }

        public final Intent getData()
        {
            return data;
        }

        public final int getRequestCode()
        {
            return requestCode;
        }
    }

    public static interface IListener
    {
        public void onProxyActivityOpened(Activity activity);

        public void onProxyActivityClosed(Result result);
    }

    private IListener mActiveListener;
    private boolean mWasAlreadyPaused;
    private boolean mWasAlreadyClosed;

    public ProxyActivity()
    {
        mActiveListener = null;
        mWasAlreadyPaused = false;
        mWasAlreadyClosed = false;
    }

    /**
     * Any close path calls the listener at most once and then finishes the activity. It assumes
     * onCreate has set mActiveListener.
     */
    private void handleFinish(Result result)
    {
        if (!mWasAlreadyClosed) {
            mWasAlreadyClosed = true;
            mActiveListener.onProxyActivityClosed(result);
            finish();
        }
    }

    public static void open(Activity activity, IListener listener) throws Exception
    {
        RequestManager.getInstance().startActivity(activity, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Android delivers onActivityResult before onResume. The real Result is reported here
        // first, and the later onResume call to handleFinish(null) finds the activity already
        // closed.
        handleFinish(new Result(requestCode, resultCode, data));

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);

        // A recreated instance is not tied to any Request. It finishes at once and leaves
        // mActiveListener null, so its onDestroy reports nothing.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        Request request = RequestManager.getInstance().popPendingRequest(getIntent());
        if (request != null) {
            mWasAlreadyPaused = false;
            mWasAlreadyClosed = false;

            mActiveListener = request.listener;
            mActiveListener.onProxyActivityOpened(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // This is the fallback when the activity is destroyed without a close already reported.
        // The listener gets a null Result.
        if (!mWasAlreadyClosed && (mActiveListener != null)) {
            mWasAlreadyClosed = true;
            mActiveListener.onProxyActivityClosed(null);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mWasAlreadyPaused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The first onResume after onCreate comes before any pause and is skipped. A later resume
        // means the activity started on top has returned, so a resume without a result closes with
        // null.
        if (mWasAlreadyPaused) {
            handleFinish(null);
        }
    }
}
