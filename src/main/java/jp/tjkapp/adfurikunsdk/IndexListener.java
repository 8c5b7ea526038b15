/*
 * Callback pair for a view, identified by id, being shown or hidden.
 */
package jp.tjkapp.adfurikunsdk;

public interface IndexListener {
	public void onShown(int viewId);
	
	public void onHidden(int viewId);
}
