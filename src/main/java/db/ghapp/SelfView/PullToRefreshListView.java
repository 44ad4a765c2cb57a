/*
 * Turns a ListView into a pull-down-to-refresh list. A header row is inflated, measured and hidden
 * by a top padding of minus its height, then revealed as the finger drags down from the top.
 * onScroll tracks the first visible item, and onTouchEvent moves refreshState from DONE through
 * PULL_TO_REFRESH and RELEASE_TO_REFRESH to REFRESHING, setting the header padding from finger
 * travel divided by RATIO. On release, one of two posted Runnables animates the padding over about
 * 200 ms. Entering REFRESHING calls the listener's toRefresh, and the caller must later call
 * onRefreshFinished, which returns to DONE and slides the header out of view.
 */
package db.ghapp.SelfView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import db.ghapp.R;

public class PullToRefreshListView extends ListView implements
		 AbsListView.OnScrollListener {
	private static final int DONE=1;  //正常状态
	private static final int PULL_TO_REFRESH=3; //下拉刷新状态
	private static final int RELEASE_TO_REFRESH=2; //松手刷新状态
	private static final int REFRESHING=4; //正在刷新状态

	private static final String TAG="MyCusListView===>";

	/**
	 * Finger travel is divided by this, so the header moves one pixel for every three pixels of
	 * drag.
	 */
	private static final int RATIO=3;
	/**
	 * Holds one of the four state constants; init sets it to DONE, and after that only touch
	 * handling and onRefreshFinished change it.
	 */
	private int refreshState;

	private View view;
	private LinearLayout headView;
	private TextView txtHeadTip;
	private ImageView imgCycle;
	private Animation cycleAnim;

	private LessPaddingSetRunnable lessPaddingSetRunnable;
	private MorePaddingSetRunnable morePaddingSetRunnable;

	/**
	 * Y of the touch where the current drag began; every padding value is computed from curY minus
	 * this.
	 */
	private int startY;
	private int headContentWidth;
	private int headContentHeight;
	/**
	 * Padding above zero reached by pulling past the full header; MorePaddingSetRunnable eases it
	 * back to 0 so the header rests fully shown while refreshing.
	 */
	private int moreDisPadding;
	/**
	 * Padding at the last move, clamped to at least minus the header height; the hide animation in
	 * the DONE case starts from here.
	 */
	private int lessDisPadding;
	private int firstItemIndex;

	/**
	 * True while the current gesture began at, or has reached, the top of the list; only then do
	 * moves change the header.
	 */
	private boolean isRecored=false;
	private boolean isBack=false;

	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * The header must be measured before its padding is set, because its measured height is both
	 * the hiding offset and the drag distance that arms a refresh. It is added as non-selectable.
	 */
	private void init(Context ctx){
		Log.i(TAG, "init()...");
		view=LayoutInflater.from(ctx).inflate(R.layout.headoflistview, null);
		headView=(LinearLayout) view.findViewById(R.id.headview);
		imgCycle=(ImageView) headView.findViewById(R.id.imgCycle);
		txtHeadTip=(TextView) headView.findViewById(R.id.txtHeadTip);
		measureView(headView);
		headContentWidth=headView.getMeasuredWidth();
		headContentHeight=headView.getMeasuredHeight();
		Log.i(TAG, "headView宽:["+this.headContentWidth+"],高:["+this.headContentHeight+"]");
		headView.setPadding(0, -headContentHeight, 0, 0);
		headView.invalidate();
		this.addHeaderView(headView, null, false);
		this.setOnScrollListener(this);
		cycleAnim=AnimationUtils.loadAnimation(ctx, R.anim.cus_progress_rotate);
		refreshState=DONE;

	}
	private void measureView(View child){
		Log.i(TAG, "measureView()...");
		ViewGroup.LayoutParams p=child.getLayoutParams();
		if(p==null){
			p=new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec=ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		int lpHeight=p.height;
		// Height is measured UNSPECIFIED unless the layout gives a fixed positive height, so a
		// wrap-content header reports its natural height.
		if(lpHeight>0){
			childHeightSpec=MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		}else{
			childHeightSpec=MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Drag handling starts only when this is 0, that is, when the header row is at the top of
		// the visible list.
		firstItemIndex=firstVisibleItem;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 多拉出的距离只属于本次触摸
			moreDisPadding=0;
			// If the list is scrolled down at touch-down, recording is deferred until a later move
			// finds the first item visible.
			if(firstItemIndex==0){
				isRecored=true;
				startY=(int) ev.getY();
				Log.i(TAG, "从首次触摸点就开始记录...");
			}else{
				Log.i(TAG, "首次触摸时firstItemIndex不为0,不执行下拉刷新");
			}
			Log.i(TAG, "记录状态isRecored:"+isRecored);
			break;
		case MotionEvent.ACTION_UP:
			isRecored=false;
			Log.i(TAG, "停止记录...,isRecored:"+isRecored);
			if(refreshState==PULL_TO_REFRESH){ //PULL_TO_REFRESH状态松手,回到原始状态
				Log.i(TAG, "PULL_TO_REFRESH状态松手,回到原始状态");
				refreshState=DONE;
				changeHeadView();
			}else if(refreshState==RELEASE_TO_REFRESH){//RELEASE_TO_REFRESH状态松手,进入REFRESHING状态
				Log.i(TAG, "RELEASE_TO_REFRESH状态松手,进入REFRESHING状态");
				refreshState=REFRESHING;
				changeHeadView();
				// The older expand animation is stopped first so it cannot keep overwriting the
				// padding; the new one eases moreDisPadding down to 0.
				if(morePaddingSetRunnable!=null){
					morePaddingSetRunnable.stop();
				}
				morePaddingSetRunnable=new MorePaddingSetRunnable(moreDisPadding);
				post(morePaddingSetRunnable);
				//到这里这说明已经在正在刷新状态了,这时只需要开始进行你的刷新逻辑代码就可以了
				onRefreshing();

			}else if(refreshState==REFRESHING){ //REFRESHING状态松手,保持该状态.(如果此时headview还在当前可见屏幕的话)
				// The extra pull is animated away only while the header is still at the top;
				// otherwise the padding is left as it is.
				if(firstItemIndex==0){
					Log.i(TAG, "REFRESHING状态松手,保持该状态,headView仍在顶部");
					if(morePaddingSetRunnable!=null){
						morePaddingSetRunnable.stop();
					}
					if(lessPaddingSetRunnable!=null){
						lessPaddingSetRunnable.stop();
					}
					morePaddingSetRunnable=new MorePaddingSetRunnable(moreDisPadding);
					post(morePaddingSetRunnable);
				}else{
					Log.i(TAG, "REFRESHING状态松手,保持该状态,headView被推出顶部");
				}

			}
			break;
		case MotionEvent.ACTION_MOVE:
			int curY=(int) ev.getY();
			//从移动状态开始执行下拉刷新
			if(!isRecored && firstItemIndex==0){
				isRecored=true;
				Log.i(TAG, "从移动状态执行下拉刷新,开始记录...,isRecored:"+isRecored);
				startY=curY;
			}
			if(isRecored){
				if(refreshState==DONE&&curY-startY>0){//只有向下刷新才有效
					//进入拉动状态
					refreshState=PULL_TO_REFRESH;
					changeHeadView();
				}
				if(refreshState==PULL_TO_REFRESH){ //拉动状态响应过程
					setSelection(0);
					// Example with a 60 px header: a 120 px drag gives 120/3-60 = -20, so 40 px of
					// header shows; at 180 px the padding reaches 0 and the check below switches
					// to RELEASE_TO_REFRESH.
					headView.setPadding(0, (((curY-startY)/RATIO)-headContentHeight), 0, 0);
					//开始旋转
					rotateCycle(curY-startY);
					lessDisPadding=(((curY-startY)/RATIO)-headContentHeight);
					if(lessDisPadding <=-headContentHeight){
						lessDisPadding=-headContentHeight;
					}
					//由于原有ListView的缓存Item机制,第一个Item会被缓存,所以你向下推HeadView,当HeadView一点点出现的时候
					//第一个Item会随着一起动.而你的此时的HeadView内容已经变成了正在刷新...所以这里我只是简单的把HeadView往上推了一个headContentHeight
					//的高度.既隐藏了HeadView
					//在这里检查是否移动了一个HeadView的高度,如果是则进入RELEASE_TO_REFRESH状态
					if((((curY-startY)/RATIO))>=headContentHeight){
						refreshState=RELEASE_TO_REFRESH;
						isBack=true;
						//改变状态
						changeHeadView();
					}else if(curY-startY<=0){
						// Dragging back to or above the start point cancels the pull;
						// changeHeadView then clears isRecored, so the next move records a new
						// startY.
						refreshState=DONE;
						changeHeadView();
					}
				}
				if(refreshState==RELEASE_TO_REFRESH){//松手刷新状态中
					setSelection(0);
					//越过HeardView向下拉.这里效果和拉动状态效果不同,这时PaddingTop变大一点点
					headView.setPadding(0, ((curY-startY)/RATIO)-headContentHeight, 0, 0);
					lessDisPadding=(((curY-startY)/RATIO)-headContentHeight);
					if(lessDisPadding <=-headContentHeight){
						lessDisPadding=-headContentHeight;
					}
					//这里保存多拉出的距离
					moreDisPadding=(((curY-startY)/RATIO)-headContentHeight);
					// Continuing the example, a 240 px drag saves 240/3-60 = 20 here; if the drag
					// falls back below 180 px, the state drops to PULL_TO_REFRESH.
					if(moreDisPadding<=0){
						moreDisPadding=0;
					}
					if((((curY-startY)/RATIO))<headContentHeight){
						refreshState=PULL_TO_REFRESH;
						changeHeadView();
					}
				}
				if(refreshState==REFRESHING){//正在刷新状态
					//向下拉动时,HeadView随之拉大
					if(curY-startY>0){
						// While refreshing, the header is already fully shown, so the padding is
						// the plain scaled drag with no height offset.
						headView.setPadding(0, ((curY-startY)/RATIO), 0, 0);
						lessDisPadding=(((curY-startY)/RATIO));
						if(lessDisPadding <=-headContentHeight){
							lessDisPadding=-headContentHeight;
						}
						//这里保存拉动的距离
						moreDisPadding=(((curY-startY)/RATIO));
						if(moreDisPadding<=0){
							moreDisPadding=0;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		// The event is always passed on, so the list still scrolls normally.
		return super.onTouchEvent(ev);
	}
	/**
	 * Called on each release that enters REFRESHING; nothing happens if no listener was set.
	 */
	private void onRefreshing(){
		if (refreshListener!=null) {
			refreshListener.toRefresh();
		}
	}
	public void setOnRefreshListener(OnRefreshListener refreshListener){
		this.refreshListener=refreshListener;
	}
	//刷新结束后调用这个回到原始状态
	public void onRefreshFinished(){
		// Setting DONE here makes changeHeadView post the hide animation.
		refreshState=DONE;
		changeHeadView();
	}
	private void rotateCycle(int del){
		// Two degrees of rotation per pixel of travel, pivoted on the centre taken from the
		// image's layout params; each call replaces the matrix instead of adding to it.
		float rotateDeg=2*del;
		ViewGroup.LayoutParams p=imgCycle.getLayoutParams();
		imgCycle.setScaleType(ImageView.ScaleType.MATRIX);
		Matrix matrix=new Matrix();
		matrix.postRotate(rotateDeg, p.width/2.0f, p.height/2.0f);
		imgCycle.setImageMatrix(matrix);
	}
	private void changeHeadView(){
		switch (refreshState) {
		case PULL_TO_REFRESH: //下拉状态
			Log.i(TAG, "当前状态:PULL_TO_REFRESH");
			Log.i(TAG, "是否从松开刷新回到下拉刷新...isBack:"+isBack);
			if(isBack){
			}
			txtHeadTip.setText("下拉刷新...");
			break;
		case RELEASE_TO_REFRESH://松手刷新状态
			Log.i(TAG, "当前状态:RELEASE_TO_REFRESH");
			txtHeadTip.setText("松开刷新...");
			break;
		case REFRESHING://正在刷新状态
			Log.i(TAG, "当前状态:REFRESHING");
			imgCycle.startAnimation(cycleAnim);
			txtHeadTip.setText("正在刷新...");
			break;
		case DONE: //正常状态
			Log.i(TAG, "当前状态:DONE");
			//正常状态分情况讨论
			//如果是记录状态的话,一定是手指放开了
			if(isRecored){
				isRecored=false;
			}else if(lessDisPadding>=0){ //LESS: <=0  MORE: >0
				// After refreshing, lessDisPadding holds the drag without the height offset, so
				// clamping it to 0 starts the hide from the fully shown position.
				lessDisPadding=0;
			}
			isBack=false;
			imgCycle.clearAnimation();
			txtHeadTip.setText("下拉刷新...");
			// Both animations are stopped before the hide is posted, so neither keeps setting the
			// padding.
			if(lessPaddingSetRunnable!=null){
				lessPaddingSetRunnable.stop();
			}
			if(morePaddingSetRunnable!=null){
				morePaddingSetRunnable.stop();
			}
			lessPaddingSetRunnable=new LessPaddingSetRunnable(lessDisPadding);
			post(lessPaddingSetRunnable);
			break;

		default:
			break;
		}
	}
	//实现多出的Padding(手指松开,进入正在刷新状态)
	private class MorePaddingSetRunnable implements Runnable{
		/**
		 * -1 marks that the first run only records the start time and does not move the header.
		 */
		private long startTime=-1;
		/**
		 * Starts at 1 so the first run's check passes and the next frame is scheduled.
		 */
		private int currentPadding=1;
		private int disP;
		private boolean canRunning=true;
		private Interpolator interpolator=new DecelerateInterpolator();
		public MorePaddingSetRunnable(int disPadding) {
			disP=disPadding;
		}
		@Override
		public void run() {
			if (startTime==-1) {
				startTime=System.currentTimeMillis();
			}else{
				// Elapsed time is scaled so that 200 ms maps to 1000, then clamped and passed to
				// the interpolator as 0 to 1.
				long normalizedTime=1000 * (System.currentTimeMillis() - startTime) / 200;
				normalizedTime=Math.max(Math.min(normalizedTime, 1000), 0);
				int deltaPadding=Math.round(disP*interpolator.getInterpolation(normalizedTime/1000f));
				// Example: with disP 20, after 100 ms the decelerate curve gives 0.75, so delta is
				// 15 and padding is 5; at 200 ms the padding is 0 and the loop ends.
				currentPadding=disP-deltaPadding;
				headView.setPadding(0, currentPadding, 0, 0);
			}
			// Re-posts about every 16 ms until the padding reaches 0 or stop is called.
			if (canRunning&&currentPadding>0) {
				PullToRefreshListView.this.postDelayed(this, 16);
			}else{
				stop();
			}
		}
		public void stop(){
			canRunning=false;
			// Removing pending callbacks cancels a frame that is already queued.
			PullToRefreshListView.this.removeCallbacks(this);
		}
	}
	//实现一定的paddingTop设置(手指松开,回到正常状态)
	private class LessPaddingSetRunnable implements Runnable{
		private long startTime=-1;
		/**
		 * Starts at -1 so the first run's check passes whenever the header is taller than 1 px.
		 */
		private int currentPadding=-1;
		private int disP;
		private boolean canRunning=true;
		private Interpolator interpolator=new DecelerateInterpolator();
		public LessPaddingSetRunnable(int disPadding) {
			disP=disPadding;
		}
		@Override
		public void run() {
			if (startTime==-1) {
				startTime=System.currentTimeMillis();
			}else{
				long normalizedTime=1000 * (System.currentTimeMillis() - startTime) / 200;
				normalizedTime=Math.max(Math.min(normalizedTime, 1000), 0);
				// Moves from disP to minus the header height. Example: disP -20 with height 60
				// leaves 40 px to cover; at 100 ms delta 30 gives -50, and at 200 ms delta 40
				// gives -60, which ends the loop.
				int deltaPadding=Math.round((disP+headContentHeight)*interpolator.getInterpolation(normalizedTime/1000f));
				currentPadding=disP-deltaPadding;
				headView.setPadding(0, currentPadding, 0, 0);
			}
			if (canRunning&&currentPadding>(-headContentHeight)) {
				PullToRefreshListView.this.postDelayed(this, 16);
			}else{
				stop();
			}
		}
		public void stop(){
			canRunning=false;
			PullToRefreshListView.this.removeCallbacks(this);
		}
	}
	/**
	 * Listener type that this view stores and calls; toRefresh runs when a release enters
	 * REFRESHING.
	 */
	public interface OnRefreshListener{
		public void toRefresh();
	}
}
