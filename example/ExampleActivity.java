/*
 * Drives SGAgent from an Activity as a chain of callbacks. The init state change sets the startup
 * params and calls login. The game-login state change asks for the product list, and onProductEnd
 * buys the first product seen. A final pay state on the order triggers logout. Each lifecycle
 * method forwards to the agent, calling super first on the way up and last on the way down. mDone
 * turns true when the user state comes back to initialized through any op other than init, as
 * after the logout.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.sg.calnovan.SGAgent;
import com.sg.calnovan.UOrder;
import com.sg.calnovan.UProduct;

/**
 * A game's Activity: starts the SDK, chooses SGGameServerStandard, logs in, lists the products,
 * tries to buy the first one, logs out, and prints each callback.
 */
public class ExampleActivity extends Activity implements SGAgent.SGClient
{
	/**
	 * Created in onCreate; every lifecycle forward uses it, so no other method may run before
	 * onCreate.
	 */
	private SGAgent mAgent;
	/**
	 * The first product passed to onProductFound. It stays null, so nothing is bought, when the
	 * listing has no products.
	 */
	private UProduct mFirstProduct;
	/**
	 * Set only in onStateChange and read from outside through isDone.
	 */
	private boolean mDone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAgent = new SGAgent();
		// The Activity serves both as the context and as the SGClient that gets every callback.
		mAgent.onCreate(this, this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		mAgent.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mAgent.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Shutdown steps forward to the agent before calling super, the reverse of the startup
		// steps.
		mAgent.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		mAgent.onStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		mAgent.onDestroy();
		super.onDestroy();
	}
	
	public boolean isDone()
	{
		return mDone;
	}
	
	@Override
	public void onStateChange(int stateType, int oldState, int newState, int reason, int opCode)
	{
		System.out.println("state " + mAgent.getStateTypeName(stateType) + ": " + mAgent.getStateName(stateType, oldState) + " -> "
				+ mAgent.getStateName(stateType, newState) + " (" + mAgent.getOpName(opCode) + ", " + mAgent.getStateChangeReasonName(reason) + ")");
		// This target state is reached twice: after OP_INIT, which starts the login, and later
		// after the logout, which marks the end.
		if (stateType == SGAgent.STATE_TYPE_USR && newState == SGAgent.USRSTATE_INITIALIZED) {
			if (opCode == SGAgent.OP_INIT) {
				// Set before login, which follows at once, so that the login runs with this game
				// server class.
				mAgent.setStartupParams("gameServerClass=com.sg.calnovan.SGGameServerStandard");
				mAgent.login();
			} else {
				mDone = true;
			}
		} else if (stateType == SGAgent.STATE_TYPE_USR && newState == SGAgent.USRSTATE_LOGINEDGAME && opCode == SGAgent.OP_LOGINGAME) {
			System.out.println("logged in as " + mAgent.getAccount().getName());
			// The listing comes back through onProductBegin, onProductFound and onProductEnd.
			mAgent.getProducts(null, true);
		}
	}
	
	@Override
	public boolean onProductBegin(int count)
	{
		System.out.println("products: " + count);
		return true;
	}
	
	@Override
	public void onProductFound(UProduct product)
	{
		System.out.println("  " + product.getProductID() + " \"" + product.getProductName() + "\" price " + product.getPrice() + ", coins " + product.getCoins());
		if (mFirstProduct == null)
			mFirstProduct = product;
	}
	
	@Override
	public void onProductEnd()
	{
		// Buys one unit of the first product; the result arrives through onOrderStateChange.
		if (mFirstProduct != null)
			mAgent.buyProduct(mFirstProduct.getProductID(), 1, "coins");
	}
	
	@Override
	public void onOrderStateChange(String productId, int purchaseNum, String orderId, String payState, String dlvState)
	{
		System.out.println("order " + orderId + " (" + purchaseNum + " x " + productId + "): " + payState);
		// Only these four pay states end the run by logging out. Any other pay state waits for a
		// later report.
		if (payState.equals("failed") || payState.equals("cancelled") || payState.equals("cheated") || payState.equals("delivered"))
			mAgent.logout();
	}
	
	@Override
	public void onLog(String s)
	{
		// A null line is skipped. The text is printed with print, not println, so any line break
		// must come from the text itself.
		if (s != null)
			System.out.print("log: " + s);
	}
	
	@Override
	public void onLog(String s, String ps)
	{
		// A null ps prints as nothing rather than "null".
		System.out.print("log: " + s + (ps == null ? "" : ps));
	}
	
	@Override
	public void onExtMethodNotification(String name, int code, String msg)
	{
		System.out.println("ext " + name + ": " + code + " " + msg);
	}
	
	/**
	 * This flow uses none of the remaining callbacks; they do nothing beyond onOrderInfoBegin
	 * returning true.
	 */
	@Override
	public boolean onOrderInfoBegin(int count)
	{
		return true;
	}
	
	@Override
	public void onOrderInfoFound(UOrder info)
	{
	}
	
	@Override
	public void onOrderInfoEnd()
	{
	}
	
	@Override
	public void onTreasureListFound(String[] treasures)
	{
	}
	
	@Override
	public void onTreasureChange(String treasure, int count)
	{
	}
	
	@Override
	public void onLogValue(String key, int value, String msg)
	{
	}
	
	@Override
	public void onPlayerDetails(String details)
	{
	}
}
