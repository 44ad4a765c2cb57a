/*
 * Callback contract with two no-argument hooks, one for pull-down refresh and one for loading
 * more.
 */
package db.ghapp.SelfView;

public interface OnRefreshListener {

	public abstract void onDownPullRefresh();

	public abstract void onLoadingMore();
}
