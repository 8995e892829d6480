/*
 * Adds a hidden pull-down header to a pull-to-refresh list and drives it from touch events through
 * a small state machine: DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING, with LOADING
 * checked but never set here. onTouchEvent measures the finger's vertical travel from startY,
 * scales it down by RATIO, and moves the header's top padding and the state with it.
 * changeHeaderViewByState applies each state to the header. Both the base list's refresh callback
 * and doPrevious notify the registered OnPreviouListener. previousComplete returns the header to
 * DONE once the caller has finished.
 */
package com.zenvator.coberim.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.charon.pulltorefreshlistview.PullToRefreshListView;
import com.zenvator.coberim.R;

public class ChatListView extends PullToRefreshListView implements PullToRefreshListView.OnRefreshListener{
	

	  
    private final static int RELEASE_To_REFRESH = 0;  
    private final static int PULL_To_REFRESH = 1;  
    private final static int REFRESHING = 2;  
    private final static int DONE = 3;  
    private final static int LOADING = 4;  
      
    /**
     * Finger travel is divided by this before it moves the header, so the header moves a third as
     * far as the finger.
     */
    private final static int RATIO = 3;  
  
    private View header;
  
    /**
     * Natural header height, measured once in init. It sets both the hidden padding
     * (-headerHeight) and the scaled pull distance needed to arm the refresh.
     */
    private int headerHeight;
      
    private int firstItemIndex;
  
    /**
     * True once startY has been captured for the current gesture; cleared on ACTION_UP.
     */
    private boolean isRecored;
      
    private int startY;
      
    private int state;
      
    private boolean isBack;
      
    private OnPreviouListener previouListener;  
  
    
    Context context;
    
	
	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	
	public ChatListView(Context context) {
		super(context);
		init(context);
	}
	
	
	public void init(Context context) {
		
		this.context = context;
		
		header = LayoutInflater.from(context).inflate(R.layout.list_chat_header, null);	
		// measure(0, 0) passes unspecified specs, so the header reports its natural height before
		// it is attached.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();  
		
		View footer =LayoutInflater.from(context).inflate(R.layout.layout_chat_listview_footer, null);
		addFooterView(footer);
		
		// A negative top padding equal to its height pushes the header fully out of view until a
		// pull reveals it.
		header.setPadding(0, -1 * headerHeight, 0, 0);  
		addHeaderView(header);
		
		setOnRefreshListener(this);
	}


	/**
	 * Shows the header as refreshing and notifies the listener without any touch gesture.
	 * previousComplete must follow to hide the header again.
	 */
	public void doPrevious() {  
        state = REFRESHING;  
        changeHeaderViewByState();  
        onPrevious();  
    }  


    
	@Override
	public void onRefresh() {
        onPrevious();  
        
        // The handler matches code 0 as RELEASE_To_REFRESH, which is also 0, and calls
        // onRefreshComplete. The base list's refresh therefore ends on the next loop pass, not
        // when the listener's work finishes.
        Message msg = mHandler.obtainMessage(0);  
        mHandler.sendMessage(msg);
	}


    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        // Header tracking runs only while adapter position 0 or 1 is first on screen; otherwise
        // the event goes straight to the base list.
        if (getFirstVisiblePosition() != 0 && getFirstVisiblePosition() !=1) {  
            return super.onTouchEvent(event);  
        }  
        switch (event.getAction()) {  

        case MotionEvent.ACTION_DOWN:  

            if (firstItemIndex == 0 && !isRecored) {  
                isRecored = true;  
                startY = (int) event.getY();  
                  
            }  
            break;  


        case MotionEvent.ACTION_UP:  
              
            // On release, a short pull snaps back to DONE. A pull past the threshold becomes
            // REFRESHING with the header fully shown, though this path does not call the listener.
            if (state != REFRESHING && state != LOADING) {  
                if (state == PULL_To_REFRESH) { 
                    state = DONE;  
                    changeHeaderViewByState();                      
                }  
                if (state == RELEASE_To_REFRESH) {  
                    state = REFRESHING;  
                    changeHeaderViewByState();
                }  
            }  
              
            isRecored = false;  
            isBack = false; 
             
            break;  


        case MotionEvent.ACTION_MOVE:  
            int tempY = (int) event.getY();  
              
            // If no ACTION_DOWN was recorded, the first move starts the gesture.
            if (firstItemIndex == 0 && !isRecored) {  
                isRecored = true;  
                startY = tempY;  
            }  
              
            if (state != REFRESHING && isRecored && state != LOADING) {  
                  
                  
                if (state == RELEASE_To_REFRESH) {  
                      
                    setSelection(0);  
                      
                    // With headerHeight 60, a 120px drag gives 120/3 = 40 < 60, so the state drops
                    // back to PULL_To_REFRESH. Moving back above startY gives DONE.
                    if (((tempY - startY) / RATIO < headerHeight) && (tempY - startY) > 0) {  
                        state = PULL_To_REFRESH;  
                        changeHeaderViewByState(); 
                        
                    }  
                    else if (tempY - startY <= 0) {  
                        state = DONE;  
                        changeHeaderViewByState();  

                    }  
                }  
                  
                
                if (state == PULL_To_REFRESH) {  
                    setSelection(0);  
                      
                    // Arming needs at least headerHeight * RATIO of travel, for example 180px for
                    // a 60px header.
                    if ((tempY - startY) / RATIO >= headerHeight) {  
                        state = RELEASE_To_REFRESH;  
                        isBack = true;  
                        changeHeaderViewByState();  
                          
                    }  
                    else if (tempY - startY <= 0) {  
                        state = DONE;  
                        changeHeaderViewByState();  
                          
                    }  
                }  
                  
                  
                // Any downward travel from DONE starts a new pull.
                if (state == DONE) {  
                    if (tempY - startY > 0) {  
                        state = PULL_To_REFRESH;  
                        changeHeaderViewByState();  
                    }  
                }  


                // Move the header along with the finger, scaled down by RATIO
                if (state == PULL_To_REFRESH) {  
                    // For headerHeight 60, 90px of travel gives padding -60 + 30 = -30, so half
                    // the header shows.
                    header.setPadding(0, -1 * headerHeight  
                            + (tempY - startY) / RATIO, 0, 0);  
                }  
                if (state == RELEASE_To_REFRESH) {  
                    // The same formula applies once armed. Past 180px the padding turns positive:
                    // 240px gives 80 - 60 = 20, leaving a gap above the header.
                    header.setPadding(0, (tempY - startY) / RATIO - headerHeight ,0, 0);  
                }  
            }  
            break;  
        }  

        return super.onTouchEvent(event);  
    }  

	
	/**
	 * The pulling and armed states only make the header visible. REFRESHING also resets its
	 * padding to show it in full. DONE restores the hidden padding and sets the header to GONE.
	 */
	private void changeHeaderViewByState() {  
		switch (state) {  
		case RELEASE_To_REFRESH:  

			if(header != null && header.getVisibility() != View.VISIBLE){
				header.setVisibility(View.VISIBLE);
		    }  

			break;  

		case PULL_To_REFRESH: 

			if(header != null && header.getVisibility() != View.VISIBLE){
				header.setVisibility(View.VISIBLE);
			}  

			if (isBack) {  
				isBack = false;  
			}  
			Log.v("++TAG++", "\u5f53\u524d\u72b6\u8ae4\uff1dC\u4e0b\u62c9\u5237\u65b0");  

			break;  

		case REFRESHING:  
			if(header != null && header.getVisibility() != View.VISIBLE){
				header.setVisibility(View.VISIBLE);
			}  
			header.setPadding(0,0,0,0);
			Log.v("++TAG++", "\u5f53\u524d\u72b6\u8ae4\u95bc\u0080,\u6b63\u5728\u5237\u65b0...");  
			break;  
		case DONE:  
			header.setPadding(0, -1 * headerHeight, 0, 0);  
			Log.v("++Tag++", "\u5f53\u524d\u72b6\u8ae4\uff1dCdone");  
			if(header != null && header.getVisibility() != View.GONE){  
				header.setVisibility(View.GONE);  
			}  
			break;  
		}  
	}  


	/**
	 * Ends a refresh begun by a release or by doPrevious by collapsing and hiding the header.
	 */
	public void previousComplete(){  
        state = DONE;  
          
        changeHeaderViewByState();  
    }  
      
	private void onPrevious() {  
        if (previouListener != null)  
              
            previouListener.onPreviou();  
    }  
      
      
    public void setOnPreviouListener(OnPreviouListener previouListener){  
        this.previouListener = previouListener;  
    }  
      
  
    public interface OnPreviouListener{  
        public void onPreviou();  
    }  
    
    
    
	/**
	 * Bound to the thread that built the view, so onRefreshComplete runs there. Only code 0 is
	 * handled.
	 */
	private Handler mHandler = new Handler() {  
	    public void handleMessage(android.os.Message msg) {  
	    	
	        switch (msg.what) {  
	            case RELEASE_To_REFRESH:
	        		 onRefreshComplete(); 
	        		 
	                 break;        
	        }  
	    };  
	};
	
}
